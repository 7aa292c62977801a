package amf.apicontract.client.platform.model.domain.bindings.anypointmq;

import amf.core.client.platform.model.StrField;
import amf.apicontract.client.platform.model.domain.bindings.ChannelBinding;

/** Stand-in for the model library's Anypoint MQ channel binding: the destination behind the channel. */
public class AnypointMQChannelBinding implements ChannelBinding {

  private final StrField bindingVersion;
  private final StrField destination;
  private final StrField destinationType;

  public AnypointMQChannelBinding(String bindingVersion, String destination, String destinationType) {
    this.bindingVersion = new StrField(bindingVersion);
    this.destination = new StrField(destination);
    this.destinationType = new StrField(destinationType);
  }

  public StrField bindingVersion() {
    return bindingVersion;
  }

  public StrField destination() {
    return destination;
  }

  public StrField destinationType() {
    return destinationType;
  }
}
