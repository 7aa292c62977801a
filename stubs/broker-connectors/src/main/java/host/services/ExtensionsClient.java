package host.services;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.connector.salesforce.pubsub.api.EventDTO;
import com.garletia.connector.salesforce.pubsub.internal.protobuf.PublishResult;
import com.garletia.connectors.kafka.api.KafkaRecordAttributes;
import com.garletia.connectors.kafka.api.operation.KafkaMessageMetadata;
import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.attributes.AnypointMQMessagePublishAttributes;
import com.solace.connector.mulesoft.api.param.SolaceMessageProperties;

import host.broker.InMemoryBroker;
import host.broker.InMemoryBroker.Record;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.client.OperationParameterizer;
import org.mule.runtime.extension.api.client.params.Parameterizer;
import org.mule.runtime.extension.api.client.source.SourceCallbackParameterizer;
import org.mule.runtime.extension.api.client.source.SourceHandler;
import org.mule.runtime.extension.api.client.source.SourceParameterizer;
import org.mule.runtime.extension.api.client.source.SourceResultHandler;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Stand-in for the host's extensions client in an app that also holds the broker connectors (Kafka, Anypoint MQ,
 * Solace, Salesforce Pub/Sub): runs their publish operations and starts their listeners against the in-memory broker
 * of each connector. The configs they name are taken as given; a Kafka listener receives every topic, as a consumer
 * config subscribed to all of them.
 */
public class ExtensionsClient implements org.mule.runtime.extension.api.client.ExtensionsClient {

  static final String KAFKA = "Apache Kafka";
  static final String ANYPOINT_MQ = "Anypoint MQ";
  static final String SOLACE = "Solace PubSub+ Connector";
  static final String PUBSUB = "Salesforce PubSub";

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Set<String> SOURCES = Set.of(KAFKA + "/message-listener", ANYPOINT_MQ + "/subscriber",
                                                    SOLACE + "/queue-listener", PUBSUB + "/subscribe-channel-listener");

  @Override
  public <T, A> Result<T, A> execute(String extension, String operation, Map<String, Object> parameters) {
    return (Result<T, A>) run(extension, operation, parameters);
  }

  @Override
  public <T, A> CompletableFuture<Result<T, A>> execute(String extension, String operation,
                                                        Consumer<OperationParameterizer> parameters) {
    try {
      Operation given = new Operation();
      parameters.accept(given);
      return CompletableFuture.completedFuture((Result<T, A>) run(extension, operation, given.values));
    } catch (RuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  @Override
  public <T, A> SourceHandler createSource(String extension, String sourceName,
                                           Consumer<SourceResultHandler<T, A>> handler,
                                           Consumer<SourceParameterizer> parameters) {
    if (!SOURCES.contains(extension + "/" + sourceName)) {
      throw new IllegalArgumentException("No source '" + sourceName + "' in extension '" + extension + "' of this app");
    }
    return new Listener<>(extension, handler, parameters);
  }

  // ---------------------------------------------------------------- operations

  private static Result<?, ?> run(String extension, String operation, Map<String, Object> parameters) {
    switch (extension + "/" + operation) {
      case KAFKA + "/publish": {
        String topic = required(parameters, "topic");
        byte[] body = bytes(parameters.get("message"));
        byte[] key = parameters.get("key") == null ? null : bytes(parameters.get("key"));
        Record record = InMemoryBroker.of(KAFKA).publish(topic, body, null, null, key, Map.of());
        // The partition is always 0 in this stub, whereas a Kafka cluster reports the partition
        // the record was actually written to.
        return Result.builder().output(new KafkaMessageMetadata(topic, 0, record.offset(), record.timestamp(),
                                                                key == null ? -1 : key.length, body.length)).build();
      }
      case ANYPOINT_MQ + "/publish": {
        byte[] body = bytes(parameters.get("body"));
        Record record = InMemoryBroker.of(ANYPOINT_MQ).publish(required(parameters, "destination"), body, null,
                                                                mediaType(parameters.get("body")), null, Map.of());
        return Result.builder().output(new ByteArrayInputStream(body))
            .attributes(new AnypointMQMessagePublishAttributes(record.id())).build();
      }
      case SOLACE + "/Publish": {
        byte[] body = bytes(parameters.get("body"));
        Map<String, Object> properties = new HashMap<>();
        properties.put("deliveryMode", String.valueOf(parameters.getOrDefault("delivery-mode", "DIRECT")));
        properties.put("destinationType", String.valueOf(parameters.getOrDefault("destinationType", "TOPIC")));
        String address = required(parameters, "address");
        Record record = InMemoryBroker.of(SOLACE).publish(address, body, null, mediaType(parameters.get("body")), null,
                                                          properties);
        return Result.builder().output(new ByteArrayInputStream(body)).attributes(solaceProperties(record)).build();
      }
      case PUBSUB + "/publishEvent": {
        String topic = required(parameters, "topic");
        Object events = parameters.get("events");
        List<Object> all = events instanceof List ? new ArrayList<>((List<?>) events) : new ArrayList<>(List.of(events));
        List<String> replayIds = new ArrayList<>();
        for (Object event : all) {
          if (!(event instanceof Map)) {
            throw new IllegalArgumentException("An event is a map of its fields, not " + event);
          }
          EventDTO dto = new EventDTO((Map<String, ?>) event);
          Record record = InMemoryBroker.of(PUBSUB).publish(topic, json(dto), dto, "application/java", null, Map.of());
          // The replay id here is just the record's offset as decimal text, whereas the Pub/Sub
          // API hands back opaque replay ids.
          replayIds.add(String.valueOf(record.offset()));
        }
        return Result.builder().output(new PublishResult(topic, replayIds)).build();
      }
      default:
        throw new IllegalArgumentException("No operation '" + operation + "' in extension '" + extension + "' of this app");
    }
  }

  private static String required(Map<String, Object> parameters, String name) {
    Object value = parameters.get(name);
    if (value == null || value.toString().isEmpty()) {
      throw new IllegalArgumentException("Parameter '" + name + "' is required");
    }
    return value.toString();
  }

  private static byte[] bytes(Object value) {
    Object content = value instanceof TypedValue ? ((TypedValue<?>) value).getValue() : value;
    try {
      if (content instanceof InputStream) {
        return ((InputStream) content).readAllBytes();
      }
      if (content instanceof byte[]) {
        return (byte[]) content;
      }
      if (content == null) {
        throw new IllegalArgumentException("No content to publish");
      }
      return content instanceof String ? ((String) content).getBytes(UTF_8) : json(content);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static byte[] json(Object value) {
    try {
      return JSON.writeValueAsBytes(value);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Cannot write " + value + " as JSON", e);
    }
  }

  private static String mediaType(Object value) {
    return value instanceof TypedValue && ((TypedValue<?>) value).getDataType() != null
        ? ((TypedValue<?>) value).getDataType().getMediaType().toRfcString() : null;
  }

  private static SolaceMessageProperties solaceProperties(Record record) {
    return new SolaceMessageProperties(record.destination(), String.valueOf(record.properties().get("deliveryMode")),
                                       String.valueOf(record.properties().get("destinationType")), record.mediaType(),
                                       record.id(), String.valueOf(record.offset()), record.timestamp(), false);
  }

  // ---------------------------------------------------------------- sources

  /** One started listener: a subscription to its connector's broker, each record handed to the handler. */
  private static final class Listener<T, A> implements SourceHandler {

    private final String extension;
    private final Consumer<SourceResultHandler<T, A>> handler;
    private final Consumer<SourceParameterizer> parameters;
    private InMemoryBroker.Subscription subscription;

    Listener(String extension, Consumer<SourceResultHandler<T, A>> handler, Consumer<SourceParameterizer> parameters) {
      this.extension = extension;
      this.handler = handler;
      this.parameters = parameters;
    }

    @Override
    public synchronized void start() {
      if (subscription != null) {
        return;
      }
      Source given = new Source();
      parameters.accept(given);
      List<String> destinations = new ArrayList<>();
      switch (extension) {
        case KAFKA:
          subscription = InMemoryBroker.of(KAFKA).subscribe(topic -> true, this::deliver);
          return;
        case ANYPOINT_MQ:
          destinations.add(required(given.values, "destination"));
          break;
        case SOLACE:
          destinations.add(required(given.values, "address"));
          Object topics = given.values.get("addTopicSubscription");
          if (topics != null && !topics.toString().isEmpty()) {
            destinations.addAll(Arrays.asList(topics.toString().split(",")));
          }
          break;
        default:
          destinations.add(required(given.values, "channelName"));
      }
      subscription = InMemoryBroker.of(extension).subscribe(destinations::contains, this::deliver);
    }

    private void deliver(Record record) {
      Result.Builder<Object, Object> result = Result.builder();
      if (record.mediaType() != null) {
        result.mediaType(MediaType.parse(record.mediaType()));
      }
      switch (extension) {
        case KAFKA:
          ZonedDateTime time = Instant.ofEpochMilli(record.timestamp()).atZone(ZoneOffset.UTC);
          // This stub always gives partition 0, leader epoch 0 and no headers, with both
          // timestamps set to the publish time; a Kafka record carries the headers it was
          // published with and the partition it sits in.
          result.output(new ByteArrayInputStream(record.body())).attributes(
              new KafkaRecordAttributes(record.destination(), 0, new LinkedHashMap<>(), record.key(), record.offset(),
                                        time, time, 0));
          break;
        case ANYPOINT_MQ:
          // The delivery count is always 1 and the ack token is the message id here, whereas
          // Anypoint MQ raises the count on each redelivery and issues its own ack token.
          result.output(new ByteArrayInputStream(record.body())).attributes(
              new AnypointMQMessageAttributes(record.destination(), new LinkedHashMap<>(), new LinkedHashMap<>(),
                                              record.id(), 1, record.mediaType(), record.id()));
          break;
        case SOLACE:
          result.output(new ByteArrayInputStream(record.body())).attributes(solaceProperties(record));
          break;
        default:
          result.output(record.value());
      }
      Result<T, A> delivered = result.build();
      handler.accept(new SourceResultHandler<T, A>() {

        public Result<T, A> getResult() {
          return delivered;
        }

        public void completeWithSuccess(Consumer<SourceCallbackParameterizer> successCallbackParameters) {
          successCallbackParameters.accept(new Callback());
        }

        public void completeWithError(Throwable error, Consumer<SourceCallbackParameterizer> errorCallbackParameters) {
          errorCallbackParameters.accept(new Callback());
          System.err.println(extension + ": message " + record.id() + " on '" + record.destination() + "' failed: " + error);
        }
      });
    }

    @Override
    public synchronized void stop() {
      if (subscription != null) {
        subscription.close();
        subscription = null;
      }
    }

    @Override
    public void dispose() {
      stop();
    }
  }

  // ---------------------------------------------------------------- parameterizers

  private abstract static class Parameters<P extends Parameterizer> implements Parameterizer<P> {

    final Map<String, Object> values = new HashMap<>();

    public P withConfigRef(String configurationName) {
      values.put("config-ref", configurationName);
      return (P) this;
    }

    public P withParameter(String parameterName, Object value) {
      values.put(parameterName, value);
      return (P) this;
    }
  }

  private static final class Operation extends Parameters<OperationParameterizer> implements OperationParameterizer {
  }

  private static final class Source extends Parameters<SourceParameterizer> implements SourceParameterizer {
  }

  private static final class Callback extends Parameters<SourceCallbackParameterizer>
      implements SourceCallbackParameterizer {
  }
}
