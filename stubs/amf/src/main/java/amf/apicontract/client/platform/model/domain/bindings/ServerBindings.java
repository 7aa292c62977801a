package amf.apicontract.client.platform.model.domain.bindings;

import java.util.List;

/** Stand-in for the model library's set of server bindings. */
public class ServerBindings {

  private final List<ServerBinding> bindings;

  public ServerBindings(List<ServerBinding> bindings) {
    this.bindings = bindings;
  }

  public List<ServerBinding> bindings() {
    return bindings;
  }
}
