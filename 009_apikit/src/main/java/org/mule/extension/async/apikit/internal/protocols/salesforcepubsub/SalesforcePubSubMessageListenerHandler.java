/*
 * Receives events from one subscribed channel and turns each into a module message. The protocol
 * handler builds one instance per server and channel pair, then creates the connector source with
 * configureSourceListener as the parameterizer and the base class's consumeSourceListenerResult as
 * the callback. The overrides here supply the output stream, the attributes and the channel name
 * for each result. buildResultOutput serializes the event into the resolved media type by
 * evaluating a DataWeave write script, and the compiled scripts are cached per MIME type in a map
 * shared by every event this handler processes.
 */
package org.mule.extension.async.apikit.internal.protocols.salesforcepubsub;

import amf.apicontract.client.platform.AMFElementClient;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;

import com.garletia.connector.salesforce.pubsub.api.EventDTO;
import com.garletia.connector.salesforce.pubsub.api.param.LatestReplayOption;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.extension.async.apikit.api.attributes.AsyncMessageAttributes;
import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.execution.SourceCallbackRegistry;
import org.mule.extension.async.apikit.internal.parser.AsyncApiUtils;
import org.mule.extension.async.apikit.internal.protocols.MessageListenerHandler;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.BindingContextUtils;
import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManagerSession;
import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforcePubSubMessageListenerHandler extends MessageListenerHandler<EventDTO, Void> {

  private static final Logger log = LoggerFactory.getLogger(SalesforcePubSubMessageListenerHandler.class);

  protected String configRef;
  /**
   * A ConcurrentHashMap, so computeIfAbsent compiles each MIME type's script at most once, even
   * when calls run concurrently.
   */
  private Map<String, CompiledExpression> compiledExpressionMap;

  public SalesforcePubSubMessageListenerHandler(AsyncApi api,
                                                SourceCallbackRegistry sourceCallbackRegistry,
                                                AsyncConfig asyncConfig,
                                                AMFElementClient amfElementClient,
                                                String serverName,
                                                boolean disableValidations,
                                                String channelName,
                                                String configRef,
                                                List<Binding> asyncBindings,
                                                String defaultEncoding) {
    super(api, sourceCallbackRegistry, asyncConfig, amfElementClient, disableValidations, serverName, channelName, asyncBindings,
          defaultEncoding);
    this.configRef = configRef;
    this.compiledExpressionMap = new ConcurrentHashMap<>();
  }

  @Override
  public String getSourceListenerName() {
    return "subscribe-channel-listener";
  }

  @Override
  public void configureSourceListener(SourceParameterizer sourceParameterizer) {
    // The source is bound to the referenced connector config and this handler's channel.
    // LatestReplayOption asks for the latest replay position rather than a stored one.
    sourceParameterizer
        .withConfigRef(configRef)
        .withParameter("channelName", channelName)
        .withParameter("replayOption", new LatestReplayOption());
    // Each binding found for this channel adds its own source parameters after the base ones.
    for (Binding asyncBinding : asyncBindings) {
      asyncBinding.applyBindings(sourceParameterizer);
    }
  }

  @Override
  protected AsyncMessageAttributes buildResultAttributes(Result<EventDTO, Void> result, String specChannel) {
    // Attributes come only from the handler's own fields; the event and specChannel are not read,
    // so every message on this handler gets the same attributes.
    return SalesforcePubSubMessageAttributesBuilder.builder()
        .channelName(channelName)
        .serverName(serverName)
        .protocol(ProtocolHandler.Protocol.SALESFORCEPUBSUB.name())
        .build();
  }

  @Override
  protected InputStream buildResultOutput(Result<EventDTO, Void> result) {
    // The media type is resolved from the result's media type, the API and defaultEncoding. Its
    // MIME type selects the cached script, and its charset encodes the string that the script
    // produces.
    MediaType mediaType = AsyncApiUtils.getResolvedMediaType(api, result.getMediaType(), defaultEncoding);
    String mimeType = AsyncApiUtils.getMimeType(mediaType);
    String charSet = AsyncApiUtils.getCharSet(Optional.of(mediaType), defaultEncoding);
    // The raw event is bound as payload with the result's own media type, so the script reads it
    // in that format.
    BindingContext context = BindingContext.builder()
        .addBinding("payload", new TypedValue<>(result.getOutput(),
                                                DataType.builder().mediaType(result.getMediaType().get()).build()))
        .build();
    TypedValue<?> typedValue = null;
    CompiledExpression compiledExpression = getCompiledExpression(mimeType);
    // The session is closed right after evaluation; only the evaluated value is used afterwards.
    try (ExpressionManagerSession session = asyncConfig.getExpressionManager().openSession(context)) {
      typedValue = session.evaluate(compiledExpression);
    }
    try {
      // The value is cast to String before encoding. Any failure here, including a
      // ClassCastException or an unknown charset name (UnsupportedEncodingException), is logged
      // and rethrown as AsyncApiModuleException.
      byte[] bytes = ((String) typedValue.getValue()).getBytes(charSet);
      return new ByteArrayInputStream(bytes);
    } catch (Exception e) {
      log.error("Failure while creating result output for {}", ProtocolHandler.Protocol.SALESFORCEPUBSUB.name());
      throw new AsyncApiModuleException("Failure while creating result output", e);
    }
  }

  @Override
  protected String getRuntimeChannelName(Result<EventDTO, Void> result) {
    // Always the configured channel, whatever the event contains.
    return this.channelName;
  }

  private CompiledExpression getCompiledExpression(String mimeType) {
    return compiledExpressionMap.computeIfAbsent(mimeType, key -> {
      // XML output needs a single root element, so the payload gets wrapped
      String payload = mimeType.equals("application/xml") ? "root: payload" : "payload";
      // For application/json the script body is write(payload, 'application/json'); for
      // application/xml it is write(root: payload, 'application/xml'). It is compiled against an
      // empty message's binding context, so it does not depend on any event.
      String transformScript = "%dw 2.0\n" +
          "output application/java\n" +
          "---\n" +
          "write(" + payload + ", '" + mimeType + "')";
      return asyncConfig.getExpressionManager().compile(transformScript,
                                                        BindingContextUtils.getTargetBindingContext(Message.of("")));
    });
  }
}
