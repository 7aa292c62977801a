/*
 * Publishes to Anypoint MQ through the connector's publish operation. It supplies the operation
 * name and builds a parameterizer callback carrying the config reference, body, destination
 * channel and bindings. It then converts the connector's publish result into a PublishResponse
 * whose metadata holds the message id.
 */
package org.mule.extension.async.apikit.internal.protocols.amq;

import com.garletia.extension.mq.api.attributes.AnypointMQMessagePublishAttributes;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.mule.extension.async.apikit.api.PublishResponse;
import org.mule.extension.async.apikit.internal.operations.PublishParameters;
import org.mule.extension.async.apikit.internal.protocols.PublishHandler;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.extension.async.apikit.internal.validation.AsyncOperation;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.client.OperationParameterizer;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class AnypointMQPublishHandler implements PublishHandler<InputStream, AnypointMQMessagePublishAttributes> {

  private final String producerConfigRef;

  public AnypointMQPublishHandler(String producerConfigRef) {
    this.producerConfigRef = producerConfigRef;
  }

  @Override
  public String getPublishOperationName() {
    return AsyncOperation.PUBLISH.label();
  }

  /**
   * Nothing is set until the returned consumer runs. It then sets the config ref, the body value
   * and the destination from the publish parameters, followed by each binding's own parameters.
   */
  @Override
  public Consumer<OperationParameterizer> configurePublishOperationFor(PublishParameters publishParameters,
                                                                       TypedValue<InputStream> body,
                                                                       List<Binding> asyncBindings) {
    return operationParameterizer -> {
      operationParameterizer.withConfigRef(producerConfigRef)
          .withParameter("body", body.getValue())
          .withParameter("destination", publishParameters.getChannelName());

      asyncBindings.forEach(asyncBinding -> asyncBinding.applyBindings(operationParameterizer));
    };
  }

  /**
   * Without attributes, the response metadata stays empty. With them, it holds one messageId
   * entry: attributes with id m-1 give {messageId=m-1}. The publish output stream is not carried
   * into the response.
   */
  @Override
  public Result<PublishResponse, Void> handleResult(Result<InputStream, AnypointMQMessagePublishAttributes> result) {
    Map<String, Object> outputMetadata = new MultiMap<>();
    Optional<AnypointMQMessagePublishAttributes> attributes = result.getAttributes();
    attributes.ifPresent(attrs -> {
      outputMetadata.put("messageId", attrs.getMessageId());
    });
    PublishResponse resultingOutput = new PublishResponse(outputMetadata);
    return Result.<PublishResponse, Void>builder()
        .output(resultingOutput)
        .build();
  }
}
