package amf.apicontract.client.platform.model.domain.bindings.solace;

import amf.core.client.platform.model.StrField;
import amf.apicontract.client.platform.model.domain.bindings.ServerBinding;

/** Stand-in for the model library's Solace server binding. */
public class SolaceServerBinding implements ServerBinding {

  private final StrField bindingVersion;
  private final StrField msgVpn;

  public SolaceServerBinding(String bindingVersion, String msgVpn) {
    this.bindingVersion = new StrField(bindingVersion);
    this.msgVpn = new StrField(msgVpn);
  }

  public StrField bindingVersion() {
    return bindingVersion;
  }

  public StrField msgVpn() {
    return msgVpn;
  }
}
