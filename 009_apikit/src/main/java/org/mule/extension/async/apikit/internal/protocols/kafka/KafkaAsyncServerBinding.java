/*
 * Exposes a Kafka server binding from the API model: its version plus the schema registry address
 * and vendor. Each getter reads the wrapped model when called, so nothing is copied when the
 * object is built.
 */
package org.mule.extension.async.apikit.internal.protocols.kafka;

import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaServerBinding;

import org.mule.extension.async.apikit.internal.protocols.bindings.AsyncServerBinding;

public class KafkaAsyncServerBinding extends AsyncServerBinding {
  private final KafkaServerBinding serverBinding;

  public KafkaAsyncServerBinding(KafkaServerBinding serverBinding) {
    this.serverBinding = serverBinding;
  }

  public String getBindingVersion() {
    return serverBinding.bindingVersion().value();
  }

  public String getSchemaRegistryUrl() {
    return serverBinding.schemaRegistryUrl().value();
  }

  public String getSchemaRegistryVendor() {
    return serverBinding.schemaRegistryVendor().value();
  }
}
