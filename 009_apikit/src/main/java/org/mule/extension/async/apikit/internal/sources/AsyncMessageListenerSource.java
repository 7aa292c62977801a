/*
 * Defines a Mule message source that listens on one channel across a set of servers. On start it
 * registers its callback in the config's registry under the channel's routing key. Then, for each
 * server, it has that server's protocol handler build listener handlers, gives them the component
 * location and starts them. On stop it stops each server's source handler before dropping the
 * callback. Success and error outcomes of the flow are passed back to a result handler found in
 * the callback context.
 */
package org.mule.extension.async.apikit.internal.sources;

import java.io.InputStream;
import java.util.Set;

import org.mule.extension.async.apikit.api.attributes.AsyncMessageAttributes;
import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.metadata.MessageListenerMetadataKeyResolver;
import org.mule.extension.async.apikit.internal.metadata.MessageListenerOutputTypeResolver;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.DefaultEncoding;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.client.source.SourceHandler;
import org.mule.runtime.extension.api.client.source.SourceResultHandler;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;

@MediaType(value = "*/*", strict = false)
@Alias("MessageListener")
@DisplayName("Message Listener")
@MetadataScope(keysResolver = MessageListenerMetadataKeyResolver.class,
    outputResolver = MessageListenerOutputTypeResolver.class,
    attributesResolver = MessageListenerOutputTypeResolver.class)
public class AsyncMessageListenerSource extends Source<InputStream, AsyncMessageAttributes> {

  @Config
  private AsyncConfig config;

  @Parameter
  @Summary("Disable payload content validation")
  @ConfigOverride
  private boolean disableContentValidation;

  @Parameter
  @MetadataKeyId
  @Summary("Channel name")
  private String channelName;

  @Parameter
  @Optional
  @NullSafe
  @Summary("List of servers to listen to")
  private Set<String> servers;

  @DefaultEncoding
  private String defaultEncoding;

  /**
   * Handed to each server's message listener handler on start.
   */
  private ComponentLocation location;

  /**
   * Builds a new key from the channel name on each call, and both registration and removal go
   * through it.
   */
  public RoutingKey getKey() {
    return new RoutingKey(channelName);
  }

  public String getChannelName() {
    return channelName;
  }

  public Set<String> getServers() {
    return servers;
  }

  @Override
  public void onStart(SourceCallback<InputStream, AsyncMessageAttributes> sourceCallback) throws MuleException {
    // The callback is registered before any server handler starts, so it is in place once the
    // listeners run.
    config.getSourceCallbackRegistry().registerSourceCallback(getKey(), sourceCallback);
    for (String server : servers) {
      ProtocolHandler<?, ?> protocolHandler = config.getHandlerByServer(server);
      // The handlers must be built before the source and message listener handlers for this server
      // and channel can be fetched below.
      protocolHandler.buildMessageListenerHandlersFor(config, server, channelName, disableContentValidation, defaultEncoding);
      SourceHandler sourceHandler = protocolHandler.getSourceHandler(server, channelName);
      protocolHandler.getMessageListenerHandler(server, channelName).setComponentLocation(location);
      sourceHandler.start();
    }
  }

  @Override
  public void onStop() {
    for (String server : servers) {
      ProtocolHandler<?, ?> protocolHandler = config.getHandlerByServer(server);
      SourceHandler sourceHandler = protocolHandler.getSourceHandler(server, channelName);
      // A checked MuleException from stopping is rethrown as the module's exception, with the
      // server name attached.
      try {
        sourceHandler.stop();
      } catch (MuleException e) {
        throw new AsyncApiModuleException("An error occurred while stopping MessageListener source configuration for server {}",
            e, server);
      }
    }
    // The callback is removed only after each server's source handler has been stopped.
    config.getSourceCallbackRegistry().unregisterSourceCallback(getKey());
  }

  /**
   * Completes the result handler with success and adds no response parameters.
   */
  @OnSuccess
  public void onSuccess(SourceCallbackContext callbackContext) {
    SourceResultHandler<?, ?> resultHandler = getCallbackContext(callbackContext);
    resultHandler.completeWithSuccess(params -> {});
  }

  /**
   * Passes the error's cause to the result handler, again with no response parameters.
   */
  @OnError
  public void onError(org.mule.runtime.api.message.Error error, SourceCallbackContext callbackContext) {
    SourceResultHandler<?, ?> resultHandler = getCallbackContext(callbackContext);
    resultHandler.completeWithError(error.getCause(), params -> {});
  }

  /**
   * The result handler is expected under SourceResultHandlerKey. Without it, completion fails with
   * IllegalStateException.
   */
  private SourceResultHandler<?, ?> getCallbackContext(SourceCallbackContext callbackContext) {
    return (SourceResultHandler<?, ?>)callbackContext.getVariable("SourceResultHandlerKey")
        .orElseThrow(() -> new IllegalStateException("Routing context not found"));
  }
}
