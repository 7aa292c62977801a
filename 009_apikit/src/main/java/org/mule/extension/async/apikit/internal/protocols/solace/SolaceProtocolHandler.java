/*
 * Registers Solace listeners and publishers for each server and channel pair of the API. For
 * listening it resolves the SolaceConfig by server key and caches one SolaceMessageListenerHandler
 * per pair. It also creates one connector source bound to that handler's consume and configure
 * methods. For publishing it caches one SolacePublishHandler per pair, carrying the server's
 * config reference. The inherited maps are keyed by Pair(serverKey, channelName), so repeated
 * calls for the same pair keep the first entries.
 */
package org.mule.extension.async.apikit.internal.protocols.solace;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.runtime.api.util.Pair;

public class SolaceProtocolHandler
    extends ProtocolHandler<SolaceMessageListenerHandler, SolacePublishHandler> {

  @Override
  public String getExtensionName() {
    return "Solace PubSub+ Connector";
  }

  @Override
  public void buildMessageListenerHandlersFor(AsyncConfig asyncConfig, String serverKey, String channelName,
                                              boolean disableValidation, String defaultEncoding) {
    // Looked up on every call, even when a handler for the pair already exists, so an unknown key
    // always throws. When several entries share a key, the first in list order wins.
    SolaceConfig solaceConfig = asyncConfig.getSolaceConfigs().stream()
        .filter(c -> c.getServerKey().equals(serverKey)).findFirst()
        .orElseThrow(() -> new AsyncApiModuleException("No server found with key '{}'", serverKey));
    // Example: calling twice with (s1, orders) and once with (s1, payments) leaves two handlers
    // and two sources, and the second orders call reuses both.
    Pair<String, String> handlerKey = new Pair<>(serverKey, channelName);
    // The factory runs only when the pair has no handler yet. A later call with a different
    // disableValidation or defaultEncoding therefore leaves the existing handler unchanged.
    SolaceMessageListenerHandler messageListenerHandler = messageListenerHandlers.computeIfAbsent(
                                                                                                  handlerKey,
                                                                                                  key -> new SolaceMessageListenerHandler(asyncConfig
                                                                                                      .getApi(),
                                                                                                                                          asyncConfig
                                                                                                                                              .getSourceCallbackRegistry(),
                                                                                                                                          asyncConfig,
                                                                                                                                          asyncConfig
                                                                                                                                              .getAsyncApiAmfConfiguration()
                                                                                                                                              .elementClient(),
                                                                                                                                          serverKey,
                                                                                                                                          disableValidation,
                                                                                                                                          channelName,
                                                                                                                                          solaceConfig
                                                                                                                                              .getConfigRef(),
                                                                                                                                          asyncConfig
                                                                                                                                              .getBindingsHandler()
                                                                                                                                              .getSourceListenerAsyncBindings(channelName),
                                                                                                                                          defaultEncoding));
    // createSource runs only for the first call per key, and that source is tied to the cached
    // handler's methods.
    sourceHandlers
        .computeIfAbsent(handlerKey,
                         key -> asyncConfig.getExtensionsClient().createSource(getExtensionName(),
                                                                    messageListenerHandler.getSourceListenerName(),
                                                                    messageListenerHandler::consumeSourceListenerResult,
                                                                    messageListenerHandler::configureSourceListener));
  }

  @Override
  public void buildPublishHandlersFor(AsyncConfig asyncConfig, String serverKey, String channelName) {
    // Resolution goes through the inherited getServerConfig helper rather than the stream lookup
    // used for listeners.
    SolaceConfig solaceConfig = (SolaceConfig) getServerConfig(asyncConfig.getSolaceConfigs(), serverKey);
    // A new handler is constructed on every call, but putIfAbsent stores only the first one for
    // the pair, so that handler's config reference stays in force.
    publishHandlers.putIfAbsent(new Pair<>(serverKey, channelName),
                                new SolacePublishHandler(solaceConfig.getConfigRef()));
  }
}
