package amf.apicontract.client.platform.model.domain.bindings.solace;

import amf.core.client.platform.model.StrField;
import amf.apicontract.client.platform.model.domain.bindings.OperationBinding;

/** Stand-in for the model library's Solace operation binding. */
public class SolaceOperationBinding implements OperationBinding {

  private final StrField bindingVersion;

  public SolaceOperationBinding(String bindingVersion) {
    this.bindingVersion = new StrField(bindingVersion);
  }

  public StrField bindingVersion() {
    return bindingVersion;
  }
}
