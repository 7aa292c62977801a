/*
 * Publishes a message to an AsyncAPI channel by handing it to the publish operation of the
 * protocol extension that serves the chosen server. publish first finds the protocol handler for
 * the server and maps the runtime channel to its spec channel. Unless validation is disabled, it
 * checks the payload against the spec's schemas. It then runs the protocol's publish operation
 * through the ExtensionsClient. The outcome is reported asynchronously: each exit either calls
 * callback.error or leaves it to the future's handler to call callback.success or callback.error.
 */
package org.mule.extension.async.apikit.internal.operations;

import amf.apicontract.client.platform.AMFElementClient;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;
import amf.core.client.platform.validation.payload.AMFShapePayloadValidator;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.mule.extension.async.apikit.api.PublishResponse;
import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.ValidationResult;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.exception.AsyncApiPublishingException;
import org.mule.extension.async.apikit.internal.exception.AsyncApiValidationException;
import org.mule.extension.async.apikit.internal.exception.error.PublishErrorTypeProvider;
import org.mule.extension.async.apikit.internal.metadata.PublishInputTypeResolver;
import org.mule.extension.async.apikit.internal.metadata.PublishMetadataKeyResolver;
import org.mule.extension.async.apikit.internal.parser.AsyncApiUtils;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.extension.async.apikit.internal.protocols.PublishHandler;
import org.mule.extension.async.apikit.internal.protocols.bindings.Binding;
import org.mule.extension.async.apikit.internal.validation.AsyncOperation;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.DefaultEncoding;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publish an event to a channel
 */
public class PublishOperation {

  private static final Logger LOGGER = LoggerFactory.getLogger(org.mule.extension.async.apikit.internal.operations.PublishOperation.class);

  /**
   * Read only to name the component location in the warning logged when attaching the result
   * handler throws.
   */
  protected ComponentLocation componentLocation;

  /**
   * Non-blocking operation: nothing is returned, and the caller learns the outcome only through
   * callback. disableContentValidation, as a config override, takes the config's value when it is
   * not set on the operation. defaultEncoding supplies the charset when the payload's media type
   * carries none.
   */
  @Throws(PublishErrorTypeProvider.class)
  public void publish(@Config AsyncConfig config,
                      @TypeResolver(PublishInputTypeResolver.class) @Content TypedValue<InputStream> content,
                      @MetadataKeyId(PublishMetadataKeyResolver.class) @ParameterGroup(name = "Publish parameters") PublishParameters parameters,
                      @ConfigOverride boolean disableContentValidation,
                      CompletionCallback<PublishResponse, Void> callback,
                      @DefaultEncoding String defaultEncoding) {

    String serverName = parameters.getServerName();
    ProtocolHandler<?, ?> protocolHandler = config.getHandlerByServer(serverName);

    AsyncApi api = config.getApi();

    // A null handler means the config holds no handler for this server, so the operation fails
    // before any validation or I/O.
    if (protocolHandler == null) {
      // The protocol name in the message is read from the server entry in the spec;
      // getServerProtocol throws if the server name is absent from the spec.
      callback.error(new AsyncApiModuleException("Protocol '{}' is not supported",
                                                 AsyncApiUtils.getServerProtocol(api, serverName).name()));
      return;
    }

    AMFElementClient amfElementClient = config.getAsyncApiAmfConfiguration().elementClient();

    MediaType mediaType = content.getDataType().getMediaType();
    String runtimeChannel = parameters.getChannelName();
    // Validators and bindings are looked up by the channel name from the spec, while the message is
    // sent to the runtime channel name. The registry maps one to the other.
    String specChannel = config.getChannelBasedRegistry().getSpecChannelByRuntimeChannel(runtimeChannel);
    // The same stream is validated and then published, so validation has to leave it rewound;
    // AsyncApiUtils restores the mark or cursor position after reading.
    InputStream input = content.getValue();

    if (!disableContentValidation) {
      // Reduces the resolved media type to primary/subtype, so a payload typed application/json;
      // charset=UTF-8 is validated under application/json.
      String mimeType = AsyncApiUtils.getMimeType(AsyncApiUtils.getResolvedMediaType(api, Optional.of(mediaType), defaultEncoding));

      // Schemas come from the spec's SUBSCRIBE operation on the spec channel, which describes
      // messages the application sends.
      List<AMFShapePayloadValidator> validators =
          config.getSchemaRegistry().getValidators(api, specChannel, AsyncOperation.SUBSCRIBE, mimeType, amfElementClient);
      // runtimeChannel is used only in log messages; an empty list means the payload passed or no
      // validator applied.
      List<ValidationResult> results = AsyncApiUtils.validate(validators, runtimeChannel, mimeType, input);
      if (!results.isEmpty()) {
        AsyncApiValidationException e = AsyncApiValidationException.fromValidationResults(results);
        LOGGER.warn("Validation failed for channel {}, mediaType {}", runtimeChannel, mimeType, e);
        callback.error(e);
        return;
      }
    }

    ExtensionsClient extensionsClient = config.getExtensionsClient();
    // Builds handlers for this server and runtime channel; the lookup on the next line uses the
    // same pair.
    protocolHandler.buildPublishHandlersFor(config, serverName, parameters.getChannelName());
    PublishHandler publishHandler = protocolHandler.getPublishHandler(serverName, parameters.getChannelName());
    // Like validators, bindings are keyed by the spec channel rather than the runtime name.
    List<Binding> asyncBindings = config.getBindingsHandler().getPublishAsyncBindings(specChannel);
    // Runs the protocol extension's own publish operation by name. The payload is rewrapped with
    // the original data type so its media type travels with it.
    CompletableFuture<Result<Object, Object>> result =
        extensionsClient.execute(protocolHandler.getExtensionName(), publishHandler.getPublishOperationName(),
                                 publishHandler.configurePublishOperationFor(parameters,
                                                                             new TypedValue(input, content.getDataType()),
                                                                             asyncBindings));

    try {
      // handle runs once the future completes, with a non-null response on success and the error
      // otherwise; its null return is discarded.
      result.handle((response, error) -> {
        if (response != null) {
          Result<PublishResponse, Void> publishResponse;
          try {
            // A failure while turning the protocol result into a PublishResponse is reported as a
            // publishing error instead of escaping the callback.
            publishResponse = publishHandler.handleResult(response);
          } catch (Exception e) {
            LOGGER.warn("Publish operation failed while handling result. channelName={}", runtimeChannel, e);
            callback.error(new AsyncApiPublishingException("Publish operation failed while handling result", e));
            return null;
          }
          callback.success(publishResponse);
        } else {
          callback.error(new AsyncApiPublishingException(error));
        }
        return null;
      });

    } catch (Exception e) {
      // Covers exceptions thrown while attaching the handler itself, logged together with the
      // component location.
      LOGGER.warn("Publish operation failed while handling result at {}. channelName={}, location",
                  componentLocation.getLocation(), runtimeChannel, e);

      callback.error(new AsyncApiPublishingException("Publish operation failed while handling result", e));
    }
  }

}
