/*
 * Wraps a Kafka operation binding from the API model and exposes its binding version, read from
 * the wrapped model on every call rather than copied at construction.
 */
package org.mule.extension.async.apikit.internal.protocols.kafka;

import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaOperationBinding;

import org.mule.extension.async.apikit.internal.protocols.bindings.AsyncOperationBinding;

public class KafkaAsyncOperationBinding extends AsyncOperationBinding {

  KafkaOperationBinding operationBinding;

  public KafkaAsyncOperationBinding(KafkaOperationBinding operationBinding) {
    this.operationBinding = operationBinding;
  }

  public String getBindingVersion() {
    return operationBinding.bindingVersion().value();
  }
}
