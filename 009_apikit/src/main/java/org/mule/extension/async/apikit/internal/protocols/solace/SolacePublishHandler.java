/*
 * Builds the parameters for the Solace connector's Publish operation and reduces its result to a
 * PublishResponse. The protocol handler creates one instance per server and channel pair, holding
 * the server's config reference. configurePublishOperationFor returns a deferred parameterizer
 * callback. handleResult maps the connector's reply properties into output metadata.
 */
package org.mule.extension.async.apikit.internal.protocols.solace;

import com.solace.connector.mulesoft.api.SolaceOutboundMessageType;
import com.solace.connector.mulesoft.api.param.OutboundAdditionalMessageProperties;
import com.solace.connector.mulesoft.api.param.SolaceMessageProperties;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.mule.extension.async.apikit.api.PublishResponse;
import org.mule.extension.async.apikit.internal.operations.PublishParameters;
import org.mule.extension.async.apikit.internal.protocols.PublishHandler;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.client.OperationParameterizer;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class SolacePublishHandler implements PublishHandler<InputStream, SolaceMessageProperties> {

  /**
   * Config reference of the matching SolaceConfig, fixed at construction and applied to every
   * publish.
   */
  private final String producerConfigRef;

  public SolacePublishHandler(String producerConfigRef) {
    this.producerConfigRef = producerConfigRef;
  }

  @Override
  public String getPublishOperationName() {
    return "Publish";
  }

  @Override
  public Consumer<OperationParameterizer> configurePublishOperationFor(PublishParameters parameters,
                                                                       TypedValue<InputStream> content,
                                                                       List<Binding> asyncBindings) {

    // Nothing is applied until the caller invokes the returned consumer, which captures
    // parameters, content and bindings.
    return operationParameterizer -> {
      // Each publish goes out as a non-reply DYNAMIC message addressed to the channel name, with
      // empty additional properties. Bindings then run on the same parameterizer.
      operationParameterizer.withConfigRef(producerConfigRef)
          .withParameter("body", content)
          .withParameter("markAsReply", false)
          .withParameter("messageType", SolaceOutboundMessageType.DYNAMIC)
          .withParameter("address", parameters.getChannelName())
          .withParameter("additionalMessageProperties", new OutboundAdditionalMessageProperties());

      asyncBindings.forEach(asyncBinding -> asyncBinding.applyBindings(operationParameterizer));
    };
  }

  @Override
  public Result<PublishResponse, Void> handleResult(Result<InputStream, SolaceMessageProperties> result) {

    Map<String, Object> outputMetadata = new HashMap<>();
    Optional<SolaceMessageProperties> attributes = result.getAttributes();
    // With no attributes the metadata map stays empty. When attributes are present, the id is
    // stored even if null, which HashMap allows.
    attributes.ifPresent(attrs -> outputMetadata.put("applicationMessageId", attrs.getApplicationMessageId()));
    PublishResponse resultingOutput = new PublishResponse(outputMetadata);

    // The attribute type is Void, so only the output is set.
    return Result.<PublishResponse, Void>builder().output(resultingOutput).build();
  }
}
