/*
 * Creates and registers the listener and publish handlers for this protocol, one per server and
 * channel pair. Both build methods find the SalesforcePubSubConfig whose key matches the server.
 * They store handlers under a (server, channel) pair in maps kept by the base class, so repeated
 * calls for the same pair keep the first handler. Listening also creates the connector source once
 * per pair and wires the handler's callbacks into it.
 */
package org.mule.extension.async.apikit.internal.protocols.salesforcepubsub;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.runtime.api.util.Pair;

public class SalesforcePubSubProtocolHandler
    extends ProtocolHandler<SalesforcePubSubMessageListenerHandler, SalesforcePubSubPublishHandler> {

  @Override
  public String getExtensionName() {
    // Passed as the extension name to createSource, so the source is created from the extension
    // registered under this name.
    return "Salesforce PubSub";
  }

  @Override
  public void buildMessageListenerHandlersFor(AsyncConfig config, String server, String channelName, boolean disableValidation,
                                              String defaultEncoding) {
    // Takes the first config whose key equals the server. When none matches, an
    // AsyncApiModuleException is thrown before any handler or source is registered.
    SalesforcePubSubConfig salesforcePubSubConfig = config.getSalesforcePubSubConfigs()
        .stream()
        .filter(c -> c.getServerKey().equals(server))
        .findFirst()
        .orElseThrow(() -> new AsyncApiModuleException("No server found with key '{}'", server));
    Pair<String, String> handlerKey = new Pair<>(server, channelName);
    // computeIfAbsent builds the handler only when the pair is new. On later calls the stored
    // handler is returned, and the arguments, including disableValidation, defaultEncoding and the
    // bindings, are not used.
    SalesforcePubSubMessageListenerHandler messageListenerHandler =
        messageListenerHandlers.computeIfAbsent(handlerKey,
                                                key -> new SalesforcePubSubMessageListenerHandler(config.getApi(),
                                                                                                  config.getSourceCallbackRegistry(),
                                                                                                  config,
                                                                                                  config.getAsyncApiAmfConfiguration()
                                                                                                      .elementClient(),
                                                                                                  server,
                                                                                                  disableValidation,
                                                                                                  channelName,
                                                                                                  salesforcePubSubConfig
                                                                                                      .getConfigRef(),
                                                                                                  config.getBindingsHandler()
                                                                                                      .getSourceListenerAsyncBindings(channelName),
                                                                                                  defaultEncoding));
    // The source is created with the handler's own callbacks, only for the first call per pair.
    sourceHandlers.computeIfAbsent(handlerKey,
                               key -> config.getExtensionsClient()
                                   .createSource(getExtensionName(), messageListenerHandler.getSourceListenerName(),
                                                 messageListenerHandler::consumeSourceListenerResult,
                                                 messageListenerHandler::configureSourceListener));
  }

  @Override
  public void buildPublishHandlersFor(AsyncConfig config, String server, String channelName) {
    // Unlike the listener path, the lookup here goes through the base class's getServerConfig and
    // a cast to this protocol's config type.
    SalesforcePubSubConfig salesforcePubSubConfig =
        (SalesforcePubSubConfig) getServerConfig(config.getSalesforcePubSubConfigs(), server);
    // A new publish handler, which compiles its script in the constructor, is built on every call,
    // but only the first one stored for a pair is kept.
    publishHandlers.putIfAbsent(new Pair<>(server, channelName),
                                new SalesforcePubSubPublishHandler(salesforcePubSubConfig.getConfigRef(),
                                                                   config.getExpressionManager()));
  }
}
