package amf.apicontract.client.platform.model.domain.bindings.kafka;

import amf.core.client.platform.model.StrField;
import amf.apicontract.client.platform.model.domain.bindings.ChannelBinding;

/** Stand-in for the model library's Kafka channel binding. */
public class KafkaChannelBinding implements ChannelBinding {

  private final StrField bindingVersion;
  private final StrField topic;

  public KafkaChannelBinding(String bindingVersion, String topic) {
    this.bindingVersion = new StrField(bindingVersion);
    this.topic = new StrField(topic);
  }

  public StrField bindingVersion() {
    return bindingVersion;
  }

  public StrField topic() {
    return topic;
  }
}
