/*
 * Holds the Kafka-specific data of an AsyncAPI message binding, namely the message key schema and
 * the binding version, either passed in directly or read from a parsed AMF Kafka message binding.
 */
package org.mule.extension.async.apikit.internal.bindings.message.kafka;

import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaMessageBinding;
import amf.core.client.platform.model.domain.Shape;

import org.mule.extension.async.apikit.internal.bindings.message.AsyncMessageBinding;

public class KafkaAsyncMessageBinding extends AsyncMessageBinding {

  private Shape key;
  private String bindingVersion;

  public KafkaAsyncMessageBinding(Shape key, String bindingVersion) {
    this.key = key;
    this.bindingVersion = bindingVersion;
  }

  public KafkaAsyncMessageBinding(KafkaMessageBinding kafkaMessageBinding) {
    this.key = kafkaMessageBinding.messageKey();
    // The version is unwrapped from its AMF field to a plain string, while the key is kept as the
    // AMF shape object.
    this.bindingVersion = kafkaMessageBinding.bindingVersion().value();
  }

  public Shape getKey() {
    return key;
  }

  public String getBindingVersion() {
    return bindingVersion;
  }
}
