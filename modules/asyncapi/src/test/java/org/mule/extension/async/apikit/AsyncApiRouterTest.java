/*
 * Tests the AsyncAPI router extension end to end. Each test builds a Runner from
 * example.properties, sometimes pointing apiDefinition at another spec, and either calls publish
 * or starts MessageListener flows through it. Publishing returns a PublishResponse whose metadata
 * map differs by protocol, while listeners feed a BlockingQueue that the test polls with a
 * timeout. Other tests cover validation of content against the channel's message schema, matching
 * of parameterized channels such as payments.{region}, the channels and message types offered
 * through DataSense, and a spec that is not AsyncAPI failing at initialisation.
 */
package org.mule.extension.async.apikit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import host.Runner;
import org.junit.jupiter.api.Test;
import org.mule.extension.async.apikit.api.PublishResponse;
import org.mule.extension.async.apikit.api.attributes.AnypointMQMessageAttributes;
import org.mule.extension.async.apikit.api.attributes.AsyncMessageAttributes;
import org.mule.extension.async.apikit.api.attributes.KafkaMessageAttributes;
import org.mule.extension.async.apikit.api.attributes.SalesforcePubSubAttributes;
import org.mule.extension.async.apikit.api.attributes.SolaceMessageAttributes;
import org.mule.extension.async.apikit.internal.AsyncKitExtension;
import org.mule.extension.async.apikit.internal.metadata.MessageListenerOutputTypeResolver;
import org.mule.extension.async.apikit.internal.metadata.PublishInputTypeResolver;
import org.mule.extension.async.apikit.internal.operations.PublishParameters;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * The tests share no state: each either builds its own Runner in try-with-resources or makes a
 * single call through Runner.run.
 */
class AsyncApiRouterTest {

  private static Properties config() throws Exception {
    // Returns a new Properties on every call, so a test can change apiDefinition without affecting
    // the others.
    return Runner.load(Path.of("example.properties"));
  }

  private static Map<String, Object> publish(Runner runner, String channel, String server, String content)
      throws Exception {
    // Map.of rejects null, so none of channel, server or content may be null; only the metadata of
    // the PublishResponse is returned, and its keys depend on the server's protocol.
    Result<?, ?> result = (Result<?, ?>) runner.call("publish", Map.of("channelName", channel, "serverName", server,
                                                                       "content", content));
    return ((PublishResponse) result.getOutput()).getMetadata();
  }

  private static String text(Result<?, ?> message) throws Exception {
    // Decodes explicitly as UTF-8 rather than with the platform default charset.
    return new String(((InputStream) message.getOutput()).readAllBytes(), StandardCharsets.UTF_8);
  }

  /** Starts a message listener on a channel; what reaches its flow goes to the returned queue. */
  private static BlockingQueue<Result<?, ?>> listen(Runner runner, String channel, String server) throws Exception {
    // The queue is unbounded, so add in the listener callback never blocks; tests read it with a
    // timed poll, which gives null if nothing arrives.
    BlockingQueue<Result<?, ?>> received = new LinkedBlockingQueue<>();
    // servers takes a set even for a single server, and the callback returns null after queuing
    // the message.
    runner.startFlow("MessageListener", Map.of("channelName", channel, "servers", Set.of(server)), message -> {
      received.add(message);
      return null;
    });
    return received;
  }

  @Test
  void publishesOnEachProtocol() throws Exception {
    try (Runner runner = new Runner(AsyncKitExtension.class, config())) {
      // The content has both id and amount, and amount is required by the orders schema, so
      // validation passes.
      Map<String, Object> kafka = publish(runner, "orders", "kafka-prod", "{\"id\":\"A-1\",\"amount\":12.5}");
      // For this server the metadata names the topic the record was written to, which here is the
      // channel name itself.
      assertEquals("orders", kafka.get("topic"));
      // the message binding's key goes with the record
      assertEquals(9, kafka.get("serializedKeySize"));
      // Each protocol reports a different id key, so only the presence of the key is checked, not
      // its value.
      assertTrue(publish(runner, "shipments", "amq-prod", "{\"orderId\":\"A-1\",\"carrier\":\"DHL\"}")
          .containsKey("messageId"));
      assertTrue(publish(runner, "invoices", "solace-prod", "{\"invoiceId\":\"I-1\",\"total\":3}")
          .containsKey("applicationMessageId"));
      // This protocol's metadata is a single status entry, so the whole map is compared.
      assertEquals(Map.of("STATUS", "SUCCESS"), publish(runner, "/event/Order_Event__e", "pubsub-prod",
                                                        "{\"OrderId__c\":\"A-1\",\"Status__c\":\"Shipped\"}"));
    }
  }

  @Test
  void publishAppliesTheBindingsOfAParameterizedChannel() throws Exception {
    Properties config = config();
    // Switches to a spec with a parameterized telemetry channel; only this Runner uses it.
    config.setProperty("apiDefinition", "telemetry-api.yaml");
    try (Runner runner = new Runner(AsyncKitExtension.class, config)) {
      // The concrete channel telemetry.CAR-3 must be matched to the parameterized channel so that
      // its bindings apply, while the topic keeps the concrete name.
      Map<String, Object> kafka = publish(runner, "telemetry.CAR-3", "kafka-prod", "{\"speed\":88}");
      assertEquals("telemetry.CAR-3", kafka.get("topic"));
      // A key size different from the orders channel's shows that this channel's own binding was
      // used.
      assertEquals(15, kafka.get("serializedKeySize"));
    }
  }

  @Test
  void refusesContentThatBreaksTheMessageSchema() throws Exception {
    // The content lacks amount, which the orders schema requires, so publish fails before anything
    // is sent.
    ModuleException invalid = assertThrows(ModuleException.class, () -> Runner.run(AsyncKitExtension.class, config(),
        "publish", Map.of("channelName", "orders", "serverName", "kafka-prod", "content", "{\"id\":\"A-1\"}")));
    // getType() on the definition gives the error's identifier alone.
    assertEquals("VALIDATION_ERROR", invalid.getType().getType());
    assertTrue(invalid.getMessage().contains("required property 'amount' not found"), invalid.getMessage());
    // Content that is not JSON at all also fails validation, here on another channel and protocol.
    ModuleException notJson = assertThrows(ModuleException.class, () -> Runner.run(AsyncKitExtension.class, config(),
        "publish", Map.of("channelName", "shipments", "serverName", "amq-prod", "content", "carrier=DHL")));
    assertEquals("VALIDATION_ERROR", notJson.getType().getType());
    // validation off: the broker gets what it is given
    assertTrue(((Result<?, ?>) Runner.run(AsyncKitExtension.class, config(), "publish",
        Map.of("channelName", "orders", "serverName", "kafka-prod", "content", "{}", "disableContentValidation", true)))
        .getOutput() instanceof PublishResponse);
  }

  @Test
  void unknownServerIsTheRoutersError() throws Exception {
    // The content {} would also break the orders schema, yet the error concerns the server, so the
    // server is looked up before the content is validated.
    ModuleException unknown = assertThrows(ModuleException.class, () -> Runner.run(AsyncKitExtension.class, config(),
        "publish", Map.of("channelName", "orders", "serverName", "nowhere", "content", "{}")));
    assertEquals("INTERNAL_SERVER_ERROR", unknown.getType().getType());
    assertEquals("No matching server found in api for server name nowhere", unknown.getMessage());
  }

  @Test
  void listenersReceiveWhatIsPublishedOnTheirChannel() throws Exception {
    try (Runner runner = new Runner(AsyncKitExtension.class, config())) {
      // All listeners start before any publish, so each message already has a consumer waiting for
      // it.
      BlockingQueue<Result<?, ?>> orders = listen(runner, "orders", "kafka-prod");
      BlockingQueue<Result<?, ?>> shipments = listen(runner, "shipments", "amq-prod");
      BlockingQueue<Result<?, ?>> invoices = listen(runner, "invoices", "solace-prod");
      BlockingQueue<Result<?, ?>> events = listen(runner, "/event/Order_Event__e", "pubsub-prod");
      publish(runner, "orders", "kafka-prod", "{\"id\":\"A-2\",\"amount\":1}");
      publish(runner, "shipments", "amq-prod", "{\"orderId\":\"A-2\",\"carrier\":\"UPS\"}");
      publish(runner, "invoices", "solace-prod", "{\"invoiceId\":\"I-2\",\"total\":1}");
      publish(runner, "/event/Order_Event__e", "pubsub-prod", "{\"OrderId__c\":\"A-2\",\"Status__c\":\"New\"}");

      // poll waits up to 10 seconds and returns null on timeout, in which case text would fail
      // with a NullPointerException.
      Result<?, ?> order = orders.poll(10, TimeUnit.SECONDS);
      assertEquals("{\"id\":\"A-2\",\"amount\":1}", text(order));
      KafkaMessageAttributes kafka = (KafkaMessageAttributes) order.getAttributes().get();
      assertEquals("orders", kafka.getChannelName());
      // The key comes from the orders channel's message binding, because the content carries none.
      assertEquals("order-key", kafka.getKey());
      // Anypoint MQ: published to the channel binding's destination, routed back to the spec channel
      Result<?, ?> shipment = shipments.poll(10, TimeUnit.SECONDS);
      assertEquals("shipments-queue", ((AnypointMQMessageAttributes) shipment.getAttributes().get()).getChannelName());
      // Solace: published to the topic, received on the queue that subscribes to it
      Result<?, ?> invoice = invoices.poll(10, TimeUnit.SECONDS);
      assertEquals("{\"invoiceId\":\"I-2\",\"total\":1}", text(invoice));
      // The attributes class and its protocol field show which transport delivered the message.
      assertEquals("SOLACE", ((SolaceMessageAttributes) invoice.getAttributes().get()).getProtocol());
      // Salesforce: the event is written as the spec's content type
      Result<?, ?> event = events.poll(10, TimeUnit.SECONDS);
      assertEquals("{\"OrderId__c\":\"A-2\",\"Status__c\":\"New\"}", text(event));
      assertEquals("pubsub-prod", ((SalesforcePubSubAttributes) event.getAttributes().get()).getServerName());
    }
  }

  @Test
  void listenerDropsInvalidMessagesAndRoutesTopicsByChannelParameters() throws Exception {
    try (Runner runner = new Runner(AsyncKitExtension.class, config())) {
      // The listener subscribes with the parameterized name, and each concrete payments topic is
      // matched through the {region} parameter.
      BlockingQueue<Result<?, ?>> payments = listen(runner, "payments.{region}", "kafka-prod");
      // Validation is turned off so the message without amount reaches the broker, and the
      // listener is then expected to drop it.
      runner.call("publish", Map.of("channelName", "payments.eu", "serverName", "kafka-prod", "content",
                                    "{\"orderId\":\"A-3\"}", "disableContentValidation", true));
      // A valid message on payments.us, the only one meant to reach the flow.
      publish(runner, "payments.us", "kafka-prod", "{\"orderId\":\"A-4\",\"amount\":7}");
      Result<?, ?> payment = payments.poll(10, TimeUnit.SECONDS);
      assertEquals("payments.us", ((AsyncMessageAttributes) payment.getAttributes().get()).getChannelName());
      assertEquals("{\"orderId\":\"A-4\",\"amount\":7}", text(payment));
      // Half a second with no second message shows that the invalid payments.eu message was not
      // delivered to the flow.
      assertNull(payments.poll(500, TimeUnit.MILLISECONDS));
    }
  }

  @Test
  void listenerTakesTheChannelOutsideItsParametersLiterally() throws Exception {
    try (Runner runner = new Runner(AsyncKitExtension.class, config())) {
      BlockingQueue<Result<?, ?>> payments = listen(runner, "payments.{region}", "kafka-prod");
      // payments-eu has a dash where the channel has a dot, so it does not match: outside {region}
      // the text is compared literally, with the dot not acting as a wildcard.
      publish(runner, "payments-eu", "kafka-prod", "{\"orderId\":\"A-5\",\"amount\":2}");
      publish(runner, "payments.eu", "kafka-prod", "{\"orderId\":\"A-6\",\"amount\":3}");
      Result<?, ?> payment = payments.poll(10, TimeUnit.SECONDS);
      assertEquals("payments.eu", ((AsyncMessageAttributes) payment.getAttributes().get()).getChannelName());
      // Only payments.eu arrived, and nothing else came within 500 ms.
      assertNull(payments.poll(500, TimeUnit.MILLISECONDS));
    }
  }

  @Test
  void dataSenseOffersChannelsAndTheirMessageTypes() throws Exception {
    try (Runner runner = new Runner(AsyncKitExtension.class, config())) {
      // The publish keys are the five channel names of the spec, with payments.{region} kept in
      // its parameterized form.
      Set<MetadataKey> keys = runner.keys("publish");
      assertEquals(Set.of("orders", "payments.{region}", "shipments", "invoices", "/event/Order_Event__e"),
                   keys.stream().map(MetadataKey::getId).collect(Collectors.toSet()));
      // Each channel key has its servers as children, and shipments lists amq-prod.
      assertEquals("amq-prod", keys.stream().filter(k -> k.getId().equals("shipments")).findFirst().get().getChilds()
          .iterator().next().getId());
      // The listener offers as many keys as publish does.
      assertEquals(5, runner.keys("MessageListener").size());

      MessageListenerOutputTypeResolver listener = new MessageListenerOutputTypeResolver();
      ObjectType order = (ObjectType) listener.getOutputType(runner.metadataContext(), "orders");
      // The output type is the orders message schema, so it includes items, a field none of the
      // published examples set.
      assertEquals(Set.of("id", "amount", "items"), names(order));
      // The attributes type for this channel includes the protocol-specific offset field.
      assertTrue(names((ObjectType) listener.getAttributesType(runner.metadataContext(), "orders")).contains("offset"));
      // Builds PublishParameters from JSON with only channelName set; the concrete payments.eu
      // resolves to the message type of payments.{region}.
      PublishParameters payments = (PublishParameters) host.Convert.to("{\"channelName\":\"payments.eu\"}",
                                                                      PublishParameters.class);
      assertEquals(Set.of("orderId", "amount"),
                   names((ObjectType) new PublishInputTypeResolver().getInputMetadata(runner.metadataContext(), payments)));

      MetadataResolvingException unknown = assertThrows(MetadataResolvingException.class,
          () -> listener.getOutputType(runner.metadataContext(), "returns"));
      assertEquals(FailureCode.INVALID_METADATA_KEY, unknown.getFailure());
    }
  }

  @Test
  void specThatIsNotAsyncApiStopsTheConfig() throws Exception {
    Properties config = config();
    config.setProperty("apiDefinition", "not-asyncapi.yaml");
    InitialisationException broken = assertThrows(InitialisationException.class,
        () -> new Runner(AsyncKitExtension.class, config).close());
    assertEquals("API does not conform with AsyncAPI spec", broken.getMessage());
  }

  private static Set<String> names(ObjectType type) {
    // Field keys are QNames, and only the local part is kept, so namespaces play no part in the
    // comparison.
    return type.getFields().stream().map(ObjectFieldType::getKey).map(k -> k.getName().getLocalPart())
        .collect(Collectors.toSet());
  }
}
