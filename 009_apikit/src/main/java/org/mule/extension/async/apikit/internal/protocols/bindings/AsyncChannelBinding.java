/*
 * Wraps an AMF channel binding in a protocol-specific subclass that can report a channel name and,
 * through Binding, apply settings to a Parameterizer. fromChannelBinding picks the subclass by
 * runtime type and accepts only Anypoint MQ and Kafka bindings.
 */
package org.mule.extension.async.apikit.internal.protocols.bindings;

import amf.apicontract.client.platform.model.domain.bindings.ChannelBinding;
import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQChannelBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaChannelBinding;

import java.util.Optional;

import org.mule.extension.async.apikit.internal.exception.AsyncApiUnsupportedBindingException;
import org.mule.extension.async.apikit.internal.protocols.amq.AnypointMQAsyncChannelBinding;
import org.mule.extension.async.apikit.internal.protocols.kafka.KafkaAsyncChannelBinding;

public abstract class AsyncChannelBinding implements Binding {

  /**
   * The Optional lets a protocol's binding report that it has no channel name.
   */
  public abstract Optional<String> getBindingChannelName();

  /**
   * Any other type throws AsyncApiUnsupportedBindingException carrying the simple class name. A
   * null argument fails both instanceof checks and then throws NullPointerException at getClass().
   */
  public static AsyncChannelBinding fromChannelBinding(ChannelBinding channelBinding) {
    if (channelBinding instanceof AnypointMQChannelBinding) {
      return new AnypointMQAsyncChannelBinding((AnypointMQChannelBinding) channelBinding);
    } else if (channelBinding instanceof KafkaChannelBinding) {
      return new KafkaAsyncChannelBinding((KafkaChannelBinding) channelBinding);
    } else {
      throw new AsyncApiUnsupportedBindingException("Unsupported channel binding type: {}",
                                                    channelBinding.getClass().getSimpleName());
    }
  }
}
