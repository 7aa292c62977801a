package amf.apicontract.client.platform.model.domain.bindings;

import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's channel binding of one protocol. */
public interface ChannelBinding {

  StrField bindingVersion();
}
