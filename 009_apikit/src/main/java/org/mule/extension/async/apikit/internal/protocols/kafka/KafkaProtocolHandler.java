/*
 * Builds and looks up the Kafka listener, source and publish handlers for an AsyncAPI
 * configuration. Handlers are kept per server rather than per channel. Build calls and lookups
 * both key the inherited maps by the server plus a fixed placeholder channel, so every channel on
 * a server shares one consumer source and one producer handler. The build methods need to run for
 * a server before its handlers can be found.
 */
package org.mule.extension.async.apikit.internal.protocols.kafka;

import static org.mule.extension.async.apikit.internal.protocols.ProtocolHandler.Protocol.KAFKA;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.client.source.SourceHandler;

public class KafkaProtocolHandler
    extends
      ProtocolHandler<KafkaMessageListenerHandler, KafkaPublishHandler> {

  // Kafka handlers are shared per server, so every channel maps to this placeholder
  private static final String MOCK_CHANNEL_NAME = "_";

  @Override
  public String getExtensionName() {
    return "Apache Kafka";
  }

  @Override
  public void buildMessageListenerHandlersFor(AsyncConfig config, String server, String channelName,
                                              boolean disableValidation, String defaultEncoding) {

    // The server must match a configured Kafka serverKey exactly; an unknown server stops the
    // build with AsyncApiModuleException.
    KafkaConfig kafkaConfig = config.getKafkaConfigs().stream()
        .filter(c -> c.getServerKey().equals(server))
        .findFirst()
        .orElseThrow(() -> new AsyncApiModuleException("No server found with key '{}'", server));

    // For server prod, channels orders and payments both yield the key (prod, _).
    Pair<String, String> handlerKey = new Pair<>(server, MOCK_CHANNEL_NAME);
    applyChannelBindings(config, channelName, KAFKA);
    // Only the first channel built for a server creates the handler, so that channel's listener
    // bindings are the ones used; later channels reuse the handler unchanged.
    KafkaMessageListenerHandler messageListenerHandler =
        messageListenerHandlers.computeIfAbsent(handlerKey, key -> new KafkaMessageListenerHandler(
                                                                                                   config.getApi(),
                                                                                                   config.getSourceCallbackRegistry(),
                                                                                                   config,
                                                                                                   config
                                                                                                       .getAsyncApiAmfConfiguration()
                                                                                                       .elementClient(),
                                                                                                   disableValidation,
                                                                                                   server,
                                                                                                   kafkaConfig
                                                                                                       .getConsumerConfigRef(),
                                                                                                   config.getBindingsHandler()
                                                                                                       .getSourceListenerAsyncBindings(channelName),
                                                                                                   defaultEncoding));

    // The source is created once per server and wired to that same handler's configure and consume
    // methods, so its parameters and record handling stay paired.
    sourceHandlers.computeIfAbsent(handlerKey,
                               key -> config.getExtensionsClient().createSource(getExtensionName(),
                                                                         messageListenerHandler.getSourceListenerName(),
                                                                         messageListenerHandler::consumeSourceListenerResult,
                                                                         messageListenerHandler::configureSourceListener));
  }

  @Override
  public void buildPublishHandlersFor(AsyncConfig config, String server, String channelName) {
    // Looks up the server's Kafka config through the shared helper and casts it to its Kafka type.
    KafkaConfig kafkaConfig = (KafkaConfig) getServerConfig(config.getKafkaConfigs(), server);
    // A new publish handler is built on every call, but only the first one per server is kept.
    publishHandlers.putIfAbsent(new Pair<>(server, MOCK_CHANNEL_NAME), new KafkaPublishHandler(kafkaConfig.getProducerConfigRef()));
  }

  @Override
  public SourceHandler getSourceHandler(String server, String channelName) {
    // The channel name is ignored in every lookup here; any channel on a server resolves to that
    // server's shared entry.
    return super.getSourceHandler(server, MOCK_CHANNEL_NAME);
  }

  @Override
  public KafkaMessageListenerHandler getMessageListenerHandler(String server, String channelName) {
    return super.getMessageListenerHandler(server, MOCK_CHANNEL_NAME);
  }

  @Override
  public KafkaPublishHandler getPublishHandler(String server, String channelName) {
    return super.getPublishHandler(server, MOCK_CHANNEL_NAME);
  }
}
