package amf.apicontract.client.platform.model.domain.bindings;

import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's message binding of one protocol. */
public interface MessageBinding {

  StrField bindingVersion();
}
