package amf.apicontract.client.platform.model.domain.bindings;

import java.util.List;

/** Stand-in for the model library's set of operation bindings. */
public class OperationBindings {

  private final List<OperationBinding> bindings;

  public OperationBindings(List<OperationBinding> bindings) {
    this.bindings = bindings;
  }

  public List<OperationBinding> bindings() {
    return bindings;
  }
}
