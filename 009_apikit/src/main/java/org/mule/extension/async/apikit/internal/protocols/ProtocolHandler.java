/*
 * Base for one messaging protocol's integration: subclasses build listener and publish handlers
 * per server and channel and store them in maps keyed by a (server, channel) pair, which the
 * getters then read. Static helpers map a protocol name to the Protocol enum and a protocol to the
 * attribute and binding model classes it supports, throwing AsyncApiModuleException for
 * unsupported combinations. Server configs are looked up once per server key and cached, and
 * channel bindings that rename a channel are registered in the config's channel registry.
 */
package org.mule.extension.async.apikit.internal.protocols;

import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQChannelBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaChannelBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaMessageBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaOperationBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaServerBinding;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationBinding;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.mule.extension.async.apikit.api.attributes.AnypointMQMessageAttributes;
import org.mule.extension.async.apikit.api.attributes.KafkaMessageAttributes;
import org.mule.extension.async.apikit.api.attributes.SalesforcePubSubAttributes;
import org.mule.extension.async.apikit.api.attributes.SolaceMessageAttributes;
import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.protocols.bindings.AsyncChannelBinding;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.extension.api.client.source.SourceHandler;

public abstract class ProtocolHandler<L extends MessageListenerHandler, P extends PublishHandler> {

  /**
   * Matches a run of digits anchored at the end of the string, used by stripClassVersioning.
   */
  static Pattern NUMBERS_AT_THE_END = Pattern.compile("\\d+$");

  public static enum Protocol {

    KAFKA, ANYPOINTMQ, SOLACE, SALESFORCEPUBSUB

  }

  public abstract String getExtensionName();

  /**
   * Both "kafka" and "kafka-secure" map to KAFKA; matching is exact and case-sensitive, so any
   * other spelling throws.
   */
  public static Protocol protocolByName(String protocol) {
    switch (protocol) {
      case "kafka":
      case "kafka-secure":
        return Protocol.KAFKA;
      case "anypointmq":
        return Protocol.ANYPOINTMQ;
      case "solace":
        return Protocol.SOLACE;
      case "salesforcepubsub":
        return Protocol.SALESFORCEPUBSUB;
      default:
        throw new AsyncApiModuleException("Protocol '{}' not supported", protocol);
    }
  }

  public static Class<?> messageAttributesByProtocol(Protocol protocol) {
    switch (protocol) {
      case KAFKA:
        return KafkaMessageAttributes.class;
      case ANYPOINTMQ:
        return AnypointMQMessageAttributes.class;
      case SOLACE:
        return SolaceMessageAttributes.class;
      case SALESFORCEPUBSUB:
        return SalesforcePubSubAttributes.class;
      default:
        throw new AsyncApiModuleException("Protocol '{}' not supported", protocol.toString());
    }
  }

  /**
   * Keyed by (server, channel); ConcurrentHashMap lets handlers be built and read from different
   * threads.
   */
  protected Map<Pair<String, String>, SourceHandler> sourceHandlers = new ConcurrentHashMap<>();

  protected Map<Pair<String, String>, L> messageListenerHandlers = new ConcurrentHashMap<>();

  protected Map<Pair<String, String>, P> publishHandlers = new ConcurrentHashMap<>();

  public abstract void buildMessageListenerHandlersFor(AsyncConfig config, String serverKey, String channelKey,
                                                       boolean disableValidation, String defaultEncoding);

  /**
   * Server, message and operation binding classes exist only for the protocols listed in each
   * switch; every other protocol throws.
   */
  public static Class<?> serverBindingByProtocol(Protocol protocol) {
    switch (protocol) {
      case KAFKA:
        return KafkaServerBinding.class;
      default:
        throw new AsyncApiModuleException("Server bindings not supported for '{}' protocol", protocol.toString());
    }
  }

  public static Class<?> channelBindingByProtocol(Protocol protocol) {
    switch (protocol) {
      case KAFKA:
        return KafkaChannelBinding.class;
      case ANYPOINTMQ:
        return AnypointMQChannelBinding.class;
      default:
        throw new AsyncApiModuleException("Channel bindings not supported for '{}' protocol", protocol.toString());
    }
  }

  public static Class<?> messageBindingByProtocol(Protocol protocol) {
    switch (protocol) {
      case KAFKA:
        return KafkaMessageBinding.class;
      default:
        throw new AsyncApiModuleException("Message bindings not supported for '{}' protocol", protocol.toString());
    }
  }

  public static Class<?> operatorBindingByProtocol(Protocol protocol) {
    switch (protocol) {
      case KAFKA:
        return KafkaOperationBinding.class;
      case SOLACE:
        return SolaceOperationBinding.class;
      default:
        throw new AsyncApiModuleException("Operator bindings not supported for '{}' protocol", protocol.toString());
    }
  }

  /**
   * Removes only trailing digits, e.g. "KafkaServerBinding010" becomes "KafkaServerBinding", while
   * "Binding2x" is unchanged because its digits are not at the end.
   */
  public static String stripClassVersioning(String className) {
    return NUMBERS_AT_THE_END.matcher(className).replaceFirst("");
  }

  public abstract void buildPublishHandlersFor(AsyncConfig config, String serverKey, String channelKey);

  /**
   * These lookups return null when no handler was built for that server and channel pair.
   */
  public SourceHandler getSourceHandler(String server, String channelName) {
    return sourceHandlers.get(new Pair(server, channelName));
  }

  public L getMessageListenerHandler(String server, String channelName) {
    return messageListenerHandlers.get(new Pair(server, channelName));
  }

  public P getPublishHandler(String server, String channelName) {
    return publishHandlers.get(new Pair(server, channelName));
  }

  /**
   * Returns the live map, not a copy, so callers see and can change this handler's entries.
   */
  public Map<Pair<String, String>, SourceHandler> getSourceHandlers() {
    return sourceHandlers;
  }

  protected Map<String, ServerConfig> serverConfigMap = new ConcurrentHashMap<>();

  protected ServerConfig getServerConfig(List<? extends ServerConfig> serverConfigs, String server) {
    // The stream search runs on every call, even when the server is already cached, and throws if
    // no config in the list has that key; when several share the key, the first one wins and stays
    // cached for later calls.
    serverConfigMap.putIfAbsent(server, serverConfigs
        .stream()
        .filter(c -> c.getServerKey().equals(server))
        .findFirst()
        .orElseThrow(() -> new AsyncApiModuleException("No server found with key {}", server)));
    return serverConfigMap.get(server);
  }

  protected void applyChannelBindings(final AsyncConfig config, final String channelName, final Protocol protocol) {
    // When the channel's binding for this protocol names a different channel, that name is
    // registered against the spec channel, so consumeSourceListenerResult can map the runtime name
    // back.
    Optional<AsyncChannelBinding> cb = config.getBindingsHandler().getChannelAsyncBinding(channelName, protocol);
    cb.flatMap(AsyncChannelBinding::getBindingChannelName).ifPresent(bindingChannelName -> config.getChannelBasedRegistry()
        .registerChannelBinding(bindingChannelName, channelName));
  }

}
