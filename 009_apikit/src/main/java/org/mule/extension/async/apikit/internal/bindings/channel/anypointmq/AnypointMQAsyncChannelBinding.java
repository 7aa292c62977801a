/*
 * Channel binding for Anypoint MQ, built either from explicit values or from an AMF
 * AnypointMQChannelBinding by reading the value of each of its fields. When applied, it passes
 * only the destination to the Parameterizer. The destination also serves as the channel name, so
 * the queue or exchange name identifies the channel. The destination type and binding version are
 * stored and returned by getters but are not applied.
 */
package org.mule.extension.async.apikit.internal.bindings.channel.anypointmq;

import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQChannelBinding;

import org.mule.extension.async.apikit.internal.bindings.channel.AsyncChannelBinding;
import org.mule.runtime.extension.api.client.params.Parameterizer;

public class AnypointMQAsyncChannelBinding extends AsyncChannelBinding {

  private String destination;
  private String destinationType;
  private String bindingVersion;

  public AnypointMQAsyncChannelBinding(String destination, String destinationType, String bindingVersion) {
    this.destination = destination;
    this.destinationType = destinationType;
    this.bindingVersion = bindingVersion;
  }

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

    // Only the destination is sent; the destination type and version never reach the
    // parameterizer.
    parameterizer
        .withParameter("destination", destination);
  }

  @Override
  public String getBindingChannelName() {
    return destination;
  }
}
