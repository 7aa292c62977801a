/*
 * Publishes a module message as events through the connector's publishEvent operation. The
 * constructor compiles one DataWeave script that converts the payload into Java values.
 * configurePublishOperationFor returns a parameterizer that, when applied, evaluates that script
 * against the message content, sets the config reference, events and topic, then applies the
 * channel's bindings. handleResult does not read the connector's result and returns a fixed
 * success status.
 */
package org.mule.extension.async.apikit.internal.protocols.salesforcepubsub;

import com.garletia.connector.salesforce.pubsub.internal.protobuf.PublishResult;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.mule.extension.async.apikit.api.PublishResponse;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.operations.PublishParameters;
import org.mule.extension.async.apikit.internal.protocols.PublishHandler;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.BindingContextUtils;
import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.el.ExpressionManagerSession;
import org.mule.runtime.extension.api.client.OperationParameterizer;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforcePubSubPublishHandler implements PublishHandler<PublishResult, Void> {

  protected static final Logger logger = LoggerFactory.getLogger(SalesforcePubSubPublishHandler.class);
  private final String configRef;
  private final ExpressionManager expressionManager;
  /**
   * Compiled once per handler in the constructor and reused for every publish.
   */
  private final CompiledExpression transFormToEventsExpression;

  public SalesforcePubSubPublishHandler(String configRef, ExpressionManager expressionManager) {
    this.configRef = configRef;
    this.expressionManager = expressionManager;
    this.transFormToEventsExpression = getCompiledExpression();
  }

  @Override
  public String getPublishOperationName() {
    return "publishEvent";
  }

  @Override
  public Consumer<OperationParameterizer> configurePublishOperationFor(PublishParameters parameters,
                                                                       TypedValue<InputStream> content,
                                                                       List<Binding> asyncBindings) {
    // Nothing is evaluated until the returned consumer is applied to an operation parameterizer.
    return operationParameterizer -> {
      TypedValue<?> typedValue;
      BindingContext context = BindingContext.builder()
          .addBinding("payload", content)
          .build();
      // Any evaluation or parameter error is logged and rethrown as AsyncApiModuleException, so no
      // bindings are applied after a failure.
      try (ExpressionManagerSession session = expressionManager.openSession(context)) {
        typedValue = session.evaluate(transFormToEventsExpression);
        // The converted content becomes the events parameter. The topic is the channel name taken
        // from the publish parameters.
        operationParameterizer
            .withConfigRef(configRef)
            .withParameter("events", typedValue.getValue())
            .withParameter("topic", parameters.getChannelName());
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        throw new AsyncApiModuleException(e);
      }
      // Bindings are applied after the base parameters, and only when conversion succeeded.
      asyncBindings.forEach(asyncBinding -> {
        asyncBinding.applyBindings(operationParameterizer);
      });
    };
  }

  @Override
  public Result<PublishResponse, Void> handleResult(Result<PublishResult, Void> result) {
    // A new map is created on each call with the single entry STATUS=SUCCESS; no field of the
    // PublishResult is read.
    Map<String, Object> outputMetadata = new HashMap<>();
    outputMetadata.put("STATUS", "SUCCESS");
    PublishResponse resultingOutput = new PublishResponse(outputMetadata);
    return Result.<PublishResponse, Void>builder().output(resultingOutput).build();
  }

  private CompiledExpression getCompiledExpression() {
    // The script has output application/java and body payload, so content is converted to Java
    // values. For example, JSON array content becomes a Java list of maps.
    String transformScript = "%dw 2.0\n" +
        "output application/java\n" +
        "---\n" +
        "payload";
    return expressionManager.compile(transformScript, BindingContextUtils.getTargetBindingContext(Message.of("")));
  }
}
