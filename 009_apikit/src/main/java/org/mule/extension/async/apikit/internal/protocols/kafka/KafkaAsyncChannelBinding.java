/*
 * Wraps a parsed Kafka channel binding from the API model so the binding layer can read its
 * version. It contributes no listener or publish parameters and reports no channel name of its
 * own.
 */
package org.mule.extension.async.apikit.internal.protocols.kafka;

import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaChannelBinding;

import java.util.Optional;

import org.mule.extension.async.apikit.internal.protocols.bindings.AsyncChannelBinding;
import org.mule.runtime.extension.api.client.params.Parameterizer;

public class KafkaAsyncChannelBinding extends AsyncChannelBinding {
  KafkaChannelBinding binding;
  public KafkaAsyncChannelBinding(KafkaChannelBinding kafkaChannelBinding){
    this.binding = kafkaChannelBinding;
  }

  /**
   * Read from the wrapped model on each call, so it reflects that model's current value.
   */
  public String getBindingVersion() {
    return binding.bindingVersion().value();
  }

  @Override
  public void applyBindings(Parameterizer parameterizer) {
  }

  @Override
  public java.util.Optional<String> getBindingChannelName() {
    return Optional.empty();
  }
}
