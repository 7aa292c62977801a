/*
 * Carries the Anypoint MQ channel binding values (destination, destination type and binding
 * version), either given directly or read from an AMF channel binding. Of the three, only the
 * destination is passed to the parameterizer or used as the channel name. The other two are held
 * only for the getters.
 */
package org.mule.extension.async.apikit.internal.protocols.amq;

import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQChannelBinding;

import java.util.Optional;

import org.mule.extension.async.apikit.internal.protocols.bindings.AsyncChannelBinding;
import org.mule.runtime.extension.api.client.params.Parameterizer;

/**
 * Bindings for AnypointMQ
 */
public class AnypointMQAsyncChannelBinding extends AsyncChannelBinding {

  private String destination;
  private String destinationType;
  private String bindingVersion;

  public AnypointMQAsyncChannelBinding(String destination, String destinationType, String bindingVersion) {
    this.destination = destination;
    this.destinationType = destinationType;
    this.bindingVersion = bindingVersion;
  }

  /**
   * Reads each field through value() on the AMF model, so the fields hold plain strings rather
   * than AMF field objects.
   */
  public AnypointMQAsyncChannelBinding(AnypointMQChannelBinding anypointMQChannelBinding) {
    this.destination = anypointMQChannelBinding.destination().value();
    this.destinationType = anypointMQChannelBinding.destinationType().value();
    this.bindingVersion = anypointMQChannelBinding.bindingVersion().value();
  }

  public String getDestination() {
    return destination;
  }

  public String getDestinationType() {
    return destinationType;
  }

  public String getBindingVersion() {
    return bindingVersion;
  }

  @Override
  public void applyBindings(Parameterizer parameterizer) {
    parameterizer.withParameter("destination", destination);
  }

  /**
   * A binding with no destination yields an empty name.
   */
  @Override
  public Optional<String> getBindingChannelName() {
    return Optional.ofNullable(destination);
  }

}
