package amf.apicontract.client.platform.model.domain.bindings;

import java.util.List;

/** Stand-in for the model library's set of channel bindings. */
public class ChannelBindings {

  private final List<ChannelBinding> bindings;

  public ChannelBindings(List<ChannelBinding> bindings) {
    this.bindings = bindings;
  }

  public List<ChannelBinding> bindings() {
    return bindings;
  }
}
