/*
 * Creates and caches the Anypoint MQ handlers per server and channel pair. For a listener, it
 * looks up the server's AnypointMQConfig by name, applies the channel bindings, then builds the
 * listener handler and the connector source that feeds it. For publishing, it keeps one publish
 * handler bound to the server's config reference. Repeated calls for the same pair reuse what was
 * built first.
 */
package org.mule.extension.async.apikit.internal.protocols.amq;

import java.util.List;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.runtime.api.util.Pair;

public class AnypointMQProtocolHandler
    extends ProtocolHandler<AnypointMQMessageListenerHandler, AnypointMQPublishHandler> {

  /**
   * Extension name passed to createSource to select the connector that provides the subscriber
   * source.
   */
  @Override
  public String getExtensionName() {
    return "Anypoint MQ";
  }

  @Override
  public void buildMessageListenerHandlersFor(AsyncConfig asyncConfig, String serverName, String channelId,
                                          boolean disableValidations, String defaultEncoding) {
    final List<AnypointMQConfig> anyPointMQConfigs = asyncConfig.getAnyPointMQConfigs();
    // Selects the entry for serverName from the Anypoint MQ configs list.
    final AnypointMQConfig anypointMQConfig = (AnypointMQConfig) getServerConfig(anyPointMQConfigs, serverName);
    final Pair<String, String> handlerKey = new Pair<>(serverName, channelId);

    // Runs on every call, even when a handler for this pair already exists.
    applyChannelBindings(asyncConfig, channelId, Protocol.ANYPOINTMQ);

    // On a repeat call with the same serverName and channelId, the existing handler is returned
    // and the new arguments are ignored. For example, a second call for (orders-server, orders)
    // with a different defaultEncoding keeps the first call's encoding.
    AnypointMQMessageListenerHandler messageListenerHandler = messageListenerHandlers
        .computeIfAbsent(handlerKey, key -> new AnypointMQMessageListenerHandler(asyncConfig.getApi(),
                                                                                 asyncConfig.getSourceCallbackRegistry(),
                                                                                 asyncConfig,
                                                                                 asyncConfig.getAsyncApiAmfConfiguration()
                                                                                     .elementClient(),
                                                                                 disableValidations,
                                                                                 serverName, channelId,
                                                                                 anypointMQConfig.getConfigRef(),
                                                                                 asyncConfig.getBindingsHandler()
                                                                                     .getSourceListenerAsyncBindings(channelId),
                                                                                 defaultEncoding));
    // createSource runs only for the first call per pair, and only that source is stored.
    sourceHandlers.computeIfAbsent(handlerKey, key -> asyncConfig.getExtensionsClient().createSource(getExtensionName(),
                                                                                         messageListenerHandler
                                                                                             .getSourceListenerName(),
                                                                                         messageListenerHandler::consumeSourceListenerResult,
                                                                                         messageListenerHandler::configureSourceListener));
  }


  /**
   * putIfAbsent receives an already constructed handler, so one is built on every call, but only
   * the first for a pair is stored and later calls keep the first config reference.
   */
  @Override
  public void buildPublishHandlersFor(AsyncConfig asyncConfig, String serverName, String channelId) {
    final AnypointMQConfig anypointMQConfig = (AnypointMQConfig) getServerConfig(asyncConfig.getAnyPointMQConfigs(), serverName);
    publishHandlers.putIfAbsent(new Pair<>(serverName, channelId),
                                new AnypointMQPublishHandler(anypointMQConfig.getConfigRef()));
  }


}
