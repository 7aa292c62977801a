/*
 * Turns Kafka records from a consumer source into routed module messages. The protocol handler
 * creates one of these per server and hands its configure and consume methods to the extensions
 * client as the source's callbacks. configureSourceListener fills in the listener parameters, and
 * the overrides below supply the runtime channel, payload and attributes for each record. The
 * record's topic serves as the channel name both for routing and in the attributes.
 */
package org.mule.extension.async.apikit.internal.protocols.kafka;

import static org.mule.extension.async.apikit.internal.protocols.ProtocolHandler.Protocol.KAFKA;

import amf.apicontract.client.platform.AMFElementClient;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;

import com.garletia.connectors.kafka.api.KafkaRecordAttributes;

import java.io.InputStream;
import java.util.List;

import org.mule.extension.async.apikit.api.attributes.AsyncMessageAttributes;
import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.exception.AsyncApiRoutingException;
import org.mule.extension.async.apikit.internal.execution.SourceCallbackRegistry;
import org.mule.extension.async.apikit.internal.protocols.MessageListenerHandler;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class KafkaMessageListenerHandler
    extends
      MessageListenerHandler<InputStream, KafkaRecordAttributes> {

  /**
   * Name of the consumer configuration the source listener is bound to; it may be absent when the
   * Kafka config leaves it unset.
   */
  protected String consumerConfigRef;

  public KafkaMessageListenerHandler(AsyncApi api, SourceCallbackRegistry sourceCallbackRegistry, AsyncConfig config,
                                     AMFElementClient amfElementClient,
                                     boolean disableValidation, String serverName, String consumerConfigRef,
                                     List<Binding> asyncBindings,
                                     String defaultEncoding) {
    super(api, sourceCallbackRegistry, config, amfElementClient, disableValidation, serverName, null, asyncBindings,
          defaultEncoding);
    this.consumerConfigRef = consumerConfigRef;
  }

  @Override
  public String getSourceListenerName() {
    return "message-listener";
  }

  @Override
  public void configureSourceListener(SourceParameterizer sourceParameterizer) {
    sourceParameterizer.withConfigRef(consumerConfigRef);
    // Every binding given at construction adds its own parameters here; for instance, a message
    // binding contributes key from its schema.
    for (Binding asyncBinding : asyncBindings) {
      asyncBinding.applyBindings(sourceParameterizer);
    }
  }

  @Override
  protected AsyncMessageAttributes buildResultAttributes(Result<InputStream, KafkaRecordAttributes> result, String specChannel) {
    // A record without attributes cannot be mapped, so routing fails with AsyncApiRoutingException
    // rather than building partial attributes.
    KafkaRecordAttributes attributes =
        result.getAttributes()
            .orElseThrow(() -> new AsyncApiRoutingException("Unable to get attributes from Kafka message"));

    // The channel name is the record's actual topic, so a topic such as orders.eu appears exactly
    // as received.
    return KafkaMessageAttributesBuilder.builder()
        .channelName(attributes.getTopic())
        .serverName(serverName)
        .protocol(KAFKA.name())
        .partition(attributes.getPartition())
        .headers(attributes.getHeaders())
        .key(attributes.getKey())
        .offset(attributes.getOffset())
        .creationTimestamp(attributes.getCreationTimestamp())
        .logAppendTimestamp(attributes.getLogAppendTimestamp())
        .leaderEpoch(attributes.getLeaderEpoch())
        .build();
  }

  @Override
  protected InputStream buildResultOutput(Result<InputStream, KafkaRecordAttributes> result) {
    return result.getOutput();
  }

  @Override
  protected String getRuntimeChannelName(Result<InputStream, KafkaRecordAttributes> output) {
    // Uses the same topic as the attributes; an absent attribute set ends routing with an error
    // about the topic.
    return output.getAttributes()
        .map(KafkaRecordAttributes::getTopic)
        .orElseThrow(() -> new AsyncApiRoutingException("Unable to find topic name from Kafka message"));
  }
}
