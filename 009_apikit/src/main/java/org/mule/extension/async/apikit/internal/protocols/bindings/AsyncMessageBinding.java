/*
 * Wraps an AMF message binding in a protocol-specific subclass usable as a Binding.
 * BindingsHandler stores one of these per channel path and per direction, and later hands it out
 * so its settings can be applied to a Parameterizer.
 */
package org.mule.extension.async.apikit.internal.protocols.bindings;

import amf.apicontract.client.platform.model.domain.bindings.MessageBinding;
import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQMessageBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaMessageBinding;

import org.mule.extension.async.apikit.internal.exception.AsyncApiUnsupportedBindingException;
import org.mule.extension.async.apikit.internal.protocols.amq.AnypointMQAsyncMessageBinding;
import org.mule.extension.async.apikit.internal.protocols.kafka.KafkaAsyncMessageBinding;

public abstract class AsyncMessageBinding implements Binding {

  /**
   * Dispatches on runtime type: Anypoint MQ and Kafka message bindings each get their own wrapper.
   * Anything else throws AsyncApiUnsupportedBindingException naming the simple class name, and
   * null throws NullPointerException at getClass().
   */
  public static AsyncMessageBinding fromMessageBinding(MessageBinding messageBinding) {
    if (messageBinding instanceof AnypointMQMessageBinding) {
      return new AnypointMQAsyncMessageBinding((AnypointMQMessageBinding) messageBinding);
    } else if (messageBinding instanceof KafkaMessageBinding) {
      return new KafkaAsyncMessageBinding((KafkaMessageBinding) messageBinding);
    } else {
      throw new AsyncApiUnsupportedBindingException("Unsupported message binding type: {}",
                                                    messageBinding.getClass().getSimpleName());
    }
  }
}
