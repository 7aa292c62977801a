package amf.apicontract.client.platform.model.domain.bindings;

import java.util.List;

/** Stand-in for the model library's set of message bindings. */
public class MessageBindings {

  private final List<MessageBinding> bindings;

  public MessageBindings(List<MessageBinding> bindings) {
    this.bindings = bindings;
  }

  public List<MessageBinding> bindings() {
    return bindings;
  }
}
