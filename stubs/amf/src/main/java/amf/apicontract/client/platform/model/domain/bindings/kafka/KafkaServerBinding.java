package amf.apicontract.client.platform.model.domain.bindings.kafka;

import amf.core.client.platform.model.StrField;
import amf.apicontract.client.platform.model.domain.bindings.ServerBinding;

/** Stand-in for the model library's Kafka server binding. */
public class KafkaServerBinding implements ServerBinding {

  private final StrField bindingVersion;
  private final StrField schemaRegistryUrl;
  private final StrField schemaRegistryVendor;

  public KafkaServerBinding(String bindingVersion, String schemaRegistryUrl, String schemaRegistryVendor) {
    this.bindingVersion = new StrField(bindingVersion);
    this.schemaRegistryUrl = new StrField(schemaRegistryUrl);
    this.schemaRegistryVendor = new StrField(schemaRegistryVendor);
  }

  public StrField bindingVersion() {
    return bindingVersion;
  }

  public StrField schemaRegistryUrl() {
    return schemaRegistryUrl;
  }

  public StrField schemaRegistryVendor() {
    return schemaRegistryVendor;
  }
}
