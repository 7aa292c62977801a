/*
 * Carries a Kafka message binding's key schema and version, taken either from the model binding or
 * from explicit values, and turns the key into a parameter for the connector call it is applied
 * to.
 */
package org.mule.extension.async.apikit.internal.protocols.kafka;

import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaMessageBinding;
import amf.core.client.platform.model.domain.ScalarNode;
import amf.core.client.platform.model.domain.Shape;

import org.mule.extension.async.apikit.internal.protocols.bindings.AsyncMessageBinding;
import org.mule.runtime.extension.api.client.params.Parameterizer;

public class KafkaAsyncMessageBinding extends AsyncMessageBinding {

  private Shape key;
  private String bindingVersion;

  public KafkaAsyncMessageBinding(Shape key, String bindingVersion) {
    this.key = key;
    this.bindingVersion = bindingVersion;
  }

  public KafkaAsyncMessageBinding(KafkaMessageBinding kafkaMessageBinding) {
    this.key = kafkaMessageBinding.messageKey();
    this.bindingVersion = kafkaMessageBinding.bindingVersion().value();
  }

  public Shape getKey() {
    return key;
  }

  public String getBindingVersion() {
    return bindingVersion;
  }

  @Override
  public void applyBindings(Parameterizer parameterizer) {
    // Only the first listed value is sent: with values ["a", "b"] the key parameter becomes "a",
    // and an empty list adds no key parameter.
    if(!key.values().isEmpty()) {
      parameterizer.withParameter("key", ((ScalarNode) key.values().get(0)).value().value());
    }
  }
}
