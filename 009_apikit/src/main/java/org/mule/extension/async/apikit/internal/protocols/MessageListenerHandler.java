/*
 * Turns one raw message from a protocol connector's source into a call on the flow callback
 * registered for the matching spec channel. Subclasses say how to read the runtime channel, the
 * payload stream and the attributes from the connector's result, and how to name and configure the
 * source listener. consumeSourceListenerResult maps the runtime channel to a spec channel through
 * the config's channel registry, looks up the callback, optionally validates the payload against
 * the spec, and then either hands the result to the flow or completes the connector's handler
 * itself. The component location is set after construction and is read on the logging paths.
 */
package org.mule.extension.async.apikit.internal.protocols;

import amf.apicontract.client.platform.AMFElementClient;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;
import amf.core.client.platform.validation.payload.AMFShapePayloadValidator;

import java.io.InputStream;
import java.util.List;

import org.mule.extension.async.apikit.api.attributes.AsyncMessageAttributes;
import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.ValidationResult;
import org.mule.extension.async.apikit.internal.exception.AsyncApiValidationException;
import org.mule.extension.async.apikit.internal.execution.SourceCallbackRegistry;
import org.mule.extension.async.apikit.internal.parser.AsyncApiUtils;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.extension.async.apikit.internal.sources.RoutingKey;
import org.mule.extension.async.apikit.internal.validation.AsyncOperation;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.client.source.SourceResultHandler;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MessageListenerHandler<T, A> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MessageListenerHandler.class);

  /**
   * Context variable under which the connector's SourceResultHandler is stored, so whoever handles
   * the dispatched event can complete it later.
   */
  public static final String RESULT_HANDLER_CTX_KEY = "SourceResultHandlerKey";

  protected final AsyncApi api;
  protected final String channelName;
  protected final String serverName;
  protected final boolean disableValidation;
  protected final SourceCallbackRegistry registry;
  protected final AMFElementClient amfElementClient;
  protected final AsyncConfig asyncConfig;
  protected final List<Binding> asyncBindings;
  /**
   * Not set by the constructor; setComponentLocation must be called before
   * consumeSourceListenerResult reaches a validation failure or an exception, because both paths
   * call getLocation on it.
   */
  protected ComponentLocation componentLocation;
  protected String defaultEncoding;

  public MessageListenerHandler(AsyncApi api, SourceCallbackRegistry registry, AsyncConfig config,
                                AMFElementClient amfElementClient, boolean disableValidation, String serverName,
                                String channelName, List<Binding> asyncBindings, String defaultEncoding) {
    this.api = api;
    this.channelName = channelName;
    this.registry = registry;
    this.serverName = serverName;
    this.asyncConfig = config;
    this.disableValidation = disableValidation;
    this.amfElementClient = amfElementClient;
    this.asyncBindings = asyncBindings;
    this.defaultEncoding = defaultEncoding;
  }

  public String getServerName() {
    return serverName;
  }

  public String getChannelName() {
    return channelName;
  }

  public void setComponentLocation(ComponentLocation componentLocation) {
    this.componentLocation = componentLocation;
  }

  protected abstract String getRuntimeChannelName(Result<T, A> input);

  public abstract String getSourceListenerName();

  public abstract void configureSourceListener(SourceParameterizer parameterizer);

  protected abstract AsyncMessageAttributes buildResultAttributes(Result<T, A> input, String specChannel);

  protected abstract InputStream buildResultOutput(Result<T, A> input);

  /**
   * Each path either hands the handler to the flow through the callback context or completes it
   * here: success when there is nothing to dispatch or validation fails, error when processing
   * throws.
   */
  public void consumeSourceListenerResult(SourceResultHandler<T, A> sourceResultHandler) {
    // A null result dispatches nothing and completes the handler with success.
    if (sourceResultHandler.getResult() == null) {
      sourceResultHandler.completeWithSuccess(p -> {});
      return;
    }
    final String runtimeChannel = getRuntimeChannelName(sourceResultHandler.getResult());
    // The connector reports its own channel name; the channel registry maps it back to the spec
    // channel, which is the key the flow callbacks are registered under.
    final String specChannel = asyncConfig.getChannelBasedRegistry().getSpecChannelByRuntimeChannel(runtimeChannel);
    SourceCallback<InputStream, AsyncMessageAttributes> sourceCallback =
        registry.getSourceCallback(new RoutingKey(specChannel));
    // An unmatched channel is logged and completed with success rather than error, so no flow runs
    // for it.
    if (sourceCallback == null) {
      LOGGER
          .warn("No source callback found for channel '{}'. The channel does not match any from the ones defined in the spec.",
                specChannel);
      sourceResultHandler.completeWithSuccess(p -> {});
      return;
    }
    try {
      final InputStream input = buildResultOutput(sourceResultHandler.getResult());
      // The mime type comes from the result's media type, resolved against the API and
      // defaultEncoding, and picks the schema validators for the PUBLISH operation of the spec
      // channel.
      if (!disableValidation) {
        final String mimeType = AsyncApiUtils
            .getMimeType(AsyncApiUtils
                .getResolvedMediaType(api, sourceResultHandler.getResult().getMediaType(), defaultEncoding));
        List<AMFShapePayloadValidator> validators = asyncConfig.getSchemaRegistry()
            .getValidators(api,
                           specChannel,
                           AsyncOperation.PUBLISH,
                           mimeType,
                           amfElementClient);
        List<ValidationResult> results =
            AsyncApiUtils.validate(validators,
                                   channelName,
                                   mimeType,
                                   input);
        // A message that fails validation is logged and completed with success; the flow is not
        // invoked and no error reaches the connector.
        if (!results.isEmpty()) {
          AsyncApiValidationException e = AsyncApiValidationException.fromValidationResults(results);
          LOGGER.error("Validation failed for channel {} at {}", runtimeChannel, componentLocation.getLocation(), e);
          sourceResultHandler.completeWithSuccess(p -> {});
          return;
        }
      }
      MediaType mediaType = AsyncApiUtils
          .getResolvedMediaType(api, sourceResultHandler.getResult().getMediaType(), defaultEncoding);
      final SourceCallbackContext ctx = sourceCallback.createContext();
      // On this path the handler is not completed here; completion is left to whoever reads it
      // back from the context under RESULT_HANDLER_CTX_KEY.
      ctx.addVariable(RESULT_HANDLER_CTX_KEY, sourceResultHandler);
      sourceCallback.handle(org.mule.runtime.extension.api.runtime.operation.Result.<InputStream, AsyncMessageAttributes>builder()
          .output(input)
          .mediaType(mediaType)
          .attributes(buildResultAttributes(sourceResultHandler.getResult(), specChannel))
          .build(), ctx);
    } catch (Exception e) {
      LOGGER.error("Error in listener handler while processing the message at {}, channel={}",
                   componentLocation.getLocation(),
                   runtimeChannel,
                   e);
      sourceResultHandler.completeWithError(e, p -> {});
    }
  }

}
