/*
 * Builds lookup tables of protocol bindings once from a parsed AsyncAPI model, covering its
 * servers, channels, messages and operations, and serves them to callers that configure publishing
 * or listening. The constructor walks the API and fills six concurrent maps through the register
 * methods. Each AMF binding is wrapped by the Async*Binding factories, which throw on unsupported
 * types. Direction is inverted on registration: operations the API declares as PUBLISH fill the
 * subscribe-side maps, and SUBSCRIBE fills the publish side. Lookups rebuild a BindingKey from a
 * channel or server name plus the class name that ProtocolHandler gives for a protocol.
 */
package org.mule.extension.async.apikit.internal.protocols.bindings;

import static org.mule.extension.async.apikit.internal.protocols.ProtocolHandler.Protocol.SOLACE;
import static org.mule.extension.async.apikit.internal.protocols.ProtocolHandler.channelBindingByProtocol;
import static org.mule.extension.async.apikit.internal.protocols.ProtocolHandler.operatorBindingByProtocol;
import static org.mule.extension.async.apikit.internal.protocols.ProtocolHandler.serverBindingByProtocol;
import static org.mule.extension.async.apikit.internal.protocols.ProtocolHandler.stripClassVersioning;

import amf.apicontract.client.platform.model.domain.EndPoint;
import amf.apicontract.client.platform.model.domain.Message;
import amf.apicontract.client.platform.model.domain.Operation;
import amf.apicontract.client.platform.model.domain.Server;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler.Protocol;
import org.mule.extension.async.apikit.internal.validation.AsyncOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingsHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(BindingsHandler.class);

  private final Map<BindingKey, AsyncServerBinding> serverBindings = new ConcurrentHashMap<>();
  /**
   * Channel and operation maps are keyed by path plus binding class name with versioning stripped.
   * Server keys keep the full class name. Message maps are keyed by path only, so each channel
   * holds one message binding whatever its protocol.
   */
  private final Map<BindingKey, AsyncChannelBinding> channelBindings = new ConcurrentHashMap<>();
  private final Map<String, AsyncMessageBinding> publishMessageBindings = new ConcurrentHashMap<>();
  private final Map<String, AsyncMessageBinding> subscribeMessageBindings = new ConcurrentHashMap<>();
  private final Map<BindingKey, AsyncOperationBinding> publishOperationBindings = new ConcurrentHashMap<>();
  private final Map<BindingKey, AsyncOperationBinding> subscribeOperationBindings = new ConcurrentHashMap<>();

  /**
   * An unsupported binding type found during registration throws out of the constructor, so no
   * handler is created.
   */
  public BindingsHandler(AsyncApi api) {
    api.endPoints().forEach(this::registerChannelBindings);
    // An API's publish operation is what this application subscribes to, and vice versa
    api.endPoints()
        .forEach(ep -> {
          registerMessageBindings(ep, AsyncOperation.PUBLISH, getSubscribeMessageBindings());
          registerMessageBindings(ep, AsyncOperation.SUBSCRIBE, getPublishMessageBindings());
        });
    api.servers().forEach(this::registerServerBindings);
    // Operation bindings follow the same inversion, and the direction is also passed to the
    // factory so Solace picks the matching wrapper.
    api.endPoints().forEach((ep) -> {
      registerOperationBindings(ep, AsyncOperation.PUBLISH, subscribeOperationBindings);
      registerOperationBindings(ep, AsyncOperation.SUBSCRIBE, publishOperationBindings);
    });
  }

  /**
   * Collapses keys to the channel path. For example, /orders bound for both Kafka and Anypoint MQ
   * yields one /orders entry, and which binding survives depends on map iteration order.
   */
  public Map<String, AsyncChannelBinding> getChannelBindings() {
    Map<String, AsyncChannelBinding> result = new HashMap<>();
    channelBindings.keySet()
        .forEach(k -> result.putIfAbsent(k.getBindingTypeKey(), channelBindings.get(k)));
    return result;
  }

  public Map<String, AsyncMessageBinding> getSubscribeMessageBindings() {
    return subscribeMessageBindings;
  }

  public Map<String, AsyncMessageBinding> getPublishMessageBindings() {
    return publishMessageBindings;
  }

  /**
   * Empty when the server has no binding registered under the class name ProtocolHandler gives for
   * this protocol.
   */
  public Optional<AsyncServerBinding> getServerBinding(String server,
                                                       Protocol protocol) {
    return Optional.ofNullable(serverBindings.get(new BindingKey(server, serverBindingByProtocol(protocol).getName())));
  }

  public Optional<AsyncChannelBinding> getChannelAsyncBinding(String channel,
                                                              Protocol protocol) {
    return Optional.ofNullable(channelBindings.get(new BindingKey(channel, channelBindingByProtocol(protocol).getName())));
  }

  /**
   * Ignores protocol: returns the binding of the first key whose path matches, so with several
   * protocols on one channel the pick is not fixed.
   */
  public Optional<AsyncChannelBinding> getChannelBinding(String channel) {
    List<BindingKey> keys = new ArrayList<>(channelBindings.keySet());
    Optional<BindingKey> first = keys.stream().filter(k -> k.getBindingTypeKey().equals(channel)).findFirst();
    return first.map(this.channelBindings::get);
  }

  /**
   * Collects, in this order, the channel binding, the publish-side message binding and the Solace
   * publish-side operation binding. Missing ones are skipped, so the list can be empty.
   */
  public List<Binding> getPublishAsyncBindings(String channel) {
    List<Binding> bindings = new ArrayList<>();
    getChannelBinding(channel).ifPresent(bindings::add);
    AsyncMessageBinding messageBinding = publishMessageBindings.get(channel);
    if (messageBinding != null)
      bindings.add(messageBinding);
    // Only the Solace operation key is checked here; other protocols' operation bindings are
    // reached through getPublishAsyncOperationBinding.
    AsyncOperationBinding operationBinding =
        publishOperationBindings.get(new BindingKey(channel,
                                                    operatorBindingByProtocol(SOLACE).getName()));
    if (operationBinding != null)
      bindings.add(operationBinding);
    return bindings;
  }

  public List<Binding> getSourceListenerAsyncBindings(String channel) {
    List<Binding> bindings = new ArrayList<>();
    getChannelBinding(channel).ifPresent(bindings::add);
    AsyncMessageBinding messageBinding = subscribeMessageBindings.get(channel);
    if (messageBinding != null)
      bindings.add(messageBinding);
    AsyncOperationBinding operationBinding =
        subscribeOperationBindings.get(new BindingKey(channel, operatorBindingByProtocol(SOLACE).getName()));
    if (operationBinding != null)
      bindings.add(operationBinding);
    return bindings;
  }

  public Optional<AsyncOperationBinding> getPublishAsyncOperationBinding(String channel, Protocol protocol) {
    return Optional.ofNullable(publishOperationBindings.get(new BindingKey(channel, operatorBindingByProtocol(protocol).getName())));
  }

  public Optional<AsyncOperationBinding> getSubscribeAsyncOperationBinding(String channel, Protocol protocol) {
    return Optional.ofNullable(subscribeOperationBindings.get(new BindingKey(channel, operatorBindingByProtocol(protocol).getName())));
  }

  /**
   * Endpoints with null bindings are skipped. putIfAbsent keeps the first binding per path and
   * class, but the factory runs before the map check, so a duplicate of an unsupported type still
   * throws.
   */
  public void registerChannelBindings(EndPoint endPoint) {
    if (endPoint.bindings() != null)
      endPoint.bindings().bindings()
          .forEach(binding -> channelBindings.putIfAbsent(new BindingKey(endPoint.path().value(),
                                                                         stripClassVersioning(binding.getClass().getName())),
                                                          AsyncChannelBinding.fromChannelBinding(binding)));
  }

  public void registerServerBindings(Server server) {
    if (server.bindings() != null)
      server.bindings().bindings().stream()
          .forEach(binding -> serverBindings.putIfAbsent(new BindingKey(server
              .name().value(), binding.getClass().getName()),
                                                         AsyncServerBinding.fromServerBinding(binding)));
  }

  /**
   * Only operations whose method matches the direction label are read. Operations with null
   * bindings are dropped before flattening, and the first binding per path and class wins.
   */
  private void registerOperationBindings(EndPoint endPoint,
                                         AsyncOperation operation,
                                         Map<BindingKey, AsyncOperationBinding> bindingsMap) {
    endPoint.operations().stream().filter(op -> op.method().is(operation.label())).map(Operation::bindings).filter(Objects::nonNull)
        .flatMap(b -> b.bindings().stream()).forEach(operationBinding -> bindingsMap
            .putIfAbsent(new BindingKey(endPoint.path().value(), stripClassVersioning(operationBinding.getClass().getName())),
                         AsyncOperationBinding.fromOperationBinding(operationBinding, operation)));
  }

  /**
   * Uses put, so when one endpoint has several matching operations or bindings, the last one
   * processed replaces earlier ones. hasMessages runs before opMessage, so an absent request or
   * response is never read.
   */
  public void registerMessageBindings(EndPoint endPoint,
                                      AsyncOperation operation, Map<String, AsyncMessageBinding> bindingsMap) {
    endPoint
        .operations().stream().filter(op -> op.method().is(operation.label())).filter(BindingsHandler::hasMessages)
        .map(BindingsHandler::opMessage).map(message -> message.bindings()).filter(Objects::nonNull)
        .map(messageBindings -> messageBindings.bindings()).flatMap(list -> list.stream()).forEach(messageBinding -> bindingsMap
            .put(endPoint.path().value(), AsyncMessageBinding.fromMessageBinding(messageBinding)));
  }

  /**
   * PUBLISH reads the request and any other method reads the response, using the same test as
   * hasMessages. The cast through Object skips compile-time checking, so a non-Message value fails
   * with ClassCastException.
   */
  public static Message opMessage(Operation operation) {
    return operation.method().is(AsyncOperation.PUBLISH.label()) ? (Message) (Object) operation.request()
        : (Message) (Object) operation.response();
  }

  /**
   * Checks the same side that opMessage will read; true only when that list is non-empty.
   */
  public static boolean hasMessages(Operation op) {
    return op.method().is(AsyncOperation.PUBLISH.label()) ? !op.requests().isEmpty() : !op.responses().isEmpty();
  }

}
