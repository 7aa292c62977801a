/*
 * Drives the Kafka connector's publish operation for the module and reshapes its result.
 * configurePublishOperationFor returns a deferred parameterizer that the caller runs when invoking
 * the operation. handleResult then turns the connector's record metadata into the module's publish
 * response.
 */
package org.mule.extension.async.apikit.internal.protocols.kafka;

import static org.mule.extension.async.apikit.internal.validation.AsyncOperation.PUBLISH;

import com.garletia.connectors.kafka.api.operation.KafkaMessageMetadata;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.mule.extension.async.apikit.api.PublishResponse;
import org.mule.extension.async.apikit.internal.operations.PublishParameters;
import org.mule.extension.async.apikit.internal.protocols.PublishHandler;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.client.OperationParameterizer;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class KafkaPublishHandler implements PublishHandler<KafkaMessageMetadata, Void> {

  /**
   * Producer configuration shared by every publish on the server this handler belongs to.
   */
  private final String producerConfigRef;

  public KafkaPublishHandler(String producerConfigRef) {
    this.producerConfigRef = producerConfigRef;
  }

  @Override
  public String getPublishOperationName() {
    return PUBLISH.label();
  }

  @Override
  public Consumer<OperationParameterizer> configurePublishOperationFor(PublishParameters parameters,
                                                                       TypedValue<InputStream> content,
                                                                       List<Binding> asyncBindings) {

    // Nothing is set until the operation client runs this consumer; the channel name becomes the
    // Kafka topic and the content value becomes the message.
    return operationParameterizer -> {
      operationParameterizer.withConfigRef(producerConfigRef)
          .withParameter("message", content.getValue())
          .withParameter("topic", parameters.getChannelName());
      // Bindings run after the base parameters, so a message binding adds key beside message and
      // topic.
      asyncBindings.forEach(asyncBinding -> asyncBinding.applyBindings(operationParameterizer));
    };
  }

  @Override
  public Result<PublishResponse, Void> handleResult(Result<KafkaMessageMetadata, Void> result) {
    KafkaMessageMetadata output = result.getOutput();
    // Six metadata values are copied under fixed names, for example topic, partition and offset,
    // into the map that the response wraps.
    Map<String, Object> outputMetadata = new MultiMap<>();
    outputMetadata.put("topic", output.getTopic());
    outputMetadata.put("partition", output.getPartition());
    outputMetadata.put("offset", output.getOffset());
    outputMetadata.put("timestamp", output.getTimestamp());
    outputMetadata.put("serializedKeySize", output.getSerializedKeySize());
    outputMetadata.put("serializedValueSize", output.getSerializedValueSize());

    PublishResponse resultingOutput = new PublishResponse(outputMetadata);
    // The response carries only output; no attributes are set.
    return Result.<PublishResponse, Void>builder().output(resultingOutput).build();
  }
}
