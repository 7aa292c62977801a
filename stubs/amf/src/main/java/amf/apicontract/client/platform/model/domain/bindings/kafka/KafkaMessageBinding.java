package amf.apicontract.client.platform.model.domain.bindings.kafka;

import amf.core.client.platform.model.StrField;
import amf.core.client.platform.model.domain.Shape;
import amf.apicontract.client.platform.model.domain.bindings.MessageBinding;

/** Stand-in for the model library's Kafka message binding: the record key's schema. */
public class KafkaMessageBinding implements MessageBinding {

  private final StrField bindingVersion;
  private final Shape messageKey;

  public KafkaMessageBinding(String bindingVersion, Shape messageKey) {
    this.bindingVersion = new StrField(bindingVersion);
    this.messageKey = messageKey;
  }

  public StrField bindingVersion() {
    return bindingVersion;
  }

  public Shape messageKey() {
    return messageKey;
  }
}
