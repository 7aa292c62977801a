package amf.apicontract.client.platform.model.domain.bindings.kafka;

import amf.core.client.platform.model.StrField;
import amf.apicontract.client.platform.model.domain.bindings.OperationBinding;

/** Stand-in for the model library's Kafka operation binding. */
public class KafkaOperationBinding implements OperationBinding {

  private final StrField bindingVersion;
  private final StrField groupId;
  private final StrField clientId;

  public KafkaOperationBinding(String bindingVersion, String groupId, String clientId) {
    this.bindingVersion = new StrField(bindingVersion);
    this.groupId = new StrField(groupId);
    this.clientId = new StrField(clientId);
  }

  public StrField bindingVersion() {
    return bindingVersion;
  }

  public StrField groupId() {
    return groupId;
  }

  public StrField clientId() {
    return clientId;
  }
}
