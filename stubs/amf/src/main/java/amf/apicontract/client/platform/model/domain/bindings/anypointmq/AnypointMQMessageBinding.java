package amf.apicontract.client.platform.model.domain.bindings.anypointmq;

import amf.core.client.platform.model.StrField;
import amf.core.client.platform.model.domain.Shape;
import amf.apicontract.client.platform.model.domain.bindings.MessageBinding;

/** Stand-in for the model library's Anypoint MQ message binding: the headers' schema. */
public class AnypointMQMessageBinding implements MessageBinding {

  private final StrField bindingVersion;
  private final Shape headers;

  public AnypointMQMessageBinding(String bindingVersion, Shape headers) {
    this.bindingVersion = new StrField(bindingVersion);
    this.headers = headers;
  }

  public StrField bindingVersion() {
    return bindingVersion;
  }

  public Shape headers() {
    return headers;
  }
}
