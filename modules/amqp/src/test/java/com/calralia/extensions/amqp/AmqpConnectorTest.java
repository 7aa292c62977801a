/*
 * Exercises the AMQP connector end to end against a live broker. Each test opens a Runner on
 * example.properties, sometimes with overrides, and drives publish, consume, ack, reject,
 * publishConsume and the listener source through it. Before messages are sent, the listener
 * declares the test's queue from a fallback definition bound to an exchange. Results are unpacked
 * by casting to Result and reading the InputStream output or the AmqpAttributes. Failures are
 * checked through the error type of the thrown ModuleException, and a short consume that times out
 * is how a test shows a queue is empty.
 */
package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.internal.AmqpConnector;
import com.calralia.extensions.amqp.internal.connection.AmqpConnection;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import host.Runner;
import host.Services;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.Source;

/** Needs the RabbitMQ broker of modules/amqp/server.sh. */
class AmqpConnectorTest {

  /**
   * JUnit Jupiter creates a new instance for each test method, so each test gets its own random
   * queue name and never sees another test's messages.
   */
  private final String queue = "test-" + UUID.randomUUID();

  /**
   * Reads the base properties, then applies the overrides as alternating key and value;
   * config("priority", "7") sets priority to 7. An odd number of arguments throws
   * ArrayIndexOutOfBoundsException on the last key.
   */
  private static Properties config(String... overrides) throws Exception {
    Properties properties = Runner.load(Path.of("example.properties"));
    for (int i = 0; i < overrides.length; i += 2) {
      properties.setProperty(overrides[i], overrides[i + 1]);
    }
    return properties;
  }

  /**
   * Builds operation parameters from alternating name and value arguments; a repeated name keeps
   * the later value, and a name that is not a String fails the cast.
   */
  private static Map<String, Object> params(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  private static String text(Object result) throws Exception {
    // new String(bytes) decodes with the platform default charset, which is enough for the ASCII
    // bodies these tests use.
    return new String(((InputStream) ((Result<?, ?>) result).getOutput()).readAllBytes());
  }

  private static AmqpAttributes attributes(Object result) {
    // Optional.get throws NoSuchElementException if a result carries no attributes.
    return (AmqpAttributes) ((Result<?, ?>) result).getAttributes().get();
  }

  private static Object error(Runner runner, String operation, Object... pairs) {
    // Expects the operation to fail and returns the ModuleException's error type for comparison
    // with AmqpError constants; if the call succeeds, assertThrows fails the test.
    return assertThrows(ModuleException.class, () -> runner.call(operation, params(pairs))).getType();
  }

  /** The listener declares the queue from its fallback definition, bound to the exchange. */
  private void declareQueue(Runner runner, String exchange) throws Exception {
    // Starting the listener is what creates the queue, so this must run before anything is
    // published to it.
    runner.source("listener", params("queueName", queue, "fallbackQueueDefinition",
                                     "{\"removalStrategy\":\"SHUTDOWN\",\"exchangeToBind\":\"" + exchange + "\"}"),
                  0, 1000);
  }

  @Test
  void publishesThroughADeclaredExchangeAndConsumes() throws Exception {
    // A fresh exchange name, so the fallback definition below has to create the exchange.
    String exchange = "ex-" + UUID.randomUUID();
    try (Runner runner = new Runner(AmqpConnector.class, config())) {
      // Creates the fanout exchange from its fallback definition while no queue is bound to it
      // yet, so "lost" reaches no queue.
      runner.call("publish", params("exchangeName", exchange, "fallbackExchangeDefinition",
                                    "{\"type\":\"FANOUT\",\"removalStrategy\":\"SHUTDOWN\"}", "body", "lost"));
      declareQueue(runner, exchange);
      // Properties and headers go in as JSON strings and come back through AmqpAttributes.
      runner.call("publish", params("exchangeName", exchange, "body", "hello", "properties",
                                    "{\"contentType\":\"text/plain\",\"messageId\":\"m1\"}", "headers", "{\"h\":\"v\"}"));
      Object consumed = runner.call("consume", params("queueName", queue));
      assertEquals("hello", text(consumed));
      assertEquals("m1", attributes(consumed).getProperties().getMessageId());
      assertEquals("v", attributes(consumed).getHeaders().get("h"));
      // The envelope's exchange shows the message arrived through the declared fanout and not
      // through the default exchange.
      assertEquals(exchange, attributes(consumed).getEnvelope().getExchange());
      // A 300 ms consume on the now empty queue times out, which also shows "lost" never reached
      // it.
      assertEquals(AmqpError.TIMEOUT, error(runner, "consume", "queueName", queue, "maximumWait", "300"));
    }
  }

  @Test
  void aManualMessageIsRejectedBackToTheQueueThenAckedOnce() throws Exception {
    try (Runner runner = new Runner(AmqpConnector.class, config())) {
      // Binding to amq.fanout only serves to declare the queue; the publishes below use the
      // default exchange, the empty name, with the queue name as routing key.
      declareQueue(runner, "amq.fanout");
      runner.call("publish", params("exchangeName", "", "routingKeys", List.of(queue), "body", "once"));
      // MANUAL leaves the delivery unacknowledged and returns the ackId needed by the later reject
      // or ack.
      String ackId = attributes(runner.call("consume", params("queueName", queue, "ackMode", "MANUAL"))).getAckId();
      // With requeue true the message goes back on the queue, so the next consume receives it
      // again with the redeliver flag set.
      runner.call("reject", params("ackId", ackId, "requeue", true));
      Object again = runner.call("consume", params("queueName", queue, "ackMode", "MANUAL"));
      assertTrue(attributes(again).getEnvelope().isRedeliver());
      runner.call("ack", params("ackId", attributes(again).getAckId()));
      // Once acked, the id is no longer known, so a second ack with it fails with
      // DELIVER_TAG_NOT_FOUND.
      assertEquals(AmqpError.DELIVER_TAG_NOT_FOUND, error(runner, "ack", "ackId", attributes(again).getAckId()));
      // The timeout shows that the ack removed the message from the queue.
      assertEquals(AmqpError.TIMEOUT, error(runner, "consume", "queueName", queue, "maximumWait", "300"));
    }
  }

  @Test
  void anImmediateConsumeTakesOneMessageAndLeavesTheOthersReady() throws Exception {
    try (Runner runner = new Runner(AmqpConnector.class, config())) {
      declareQueue(runner, "amq.fanout");
      // Three messages go in in order, and the queue returns them first in, first out.
      for (String body : List.of("1", "2", "3")) {
        runner.call("publish", params("exchangeName", "", "routingKeys", List.of(queue), "body", body));
      }
      // Only the first consume uses IMMEDIATE; the next two, with the default ackMode, still find
      // "2" and "3", so the IMMEDIATE consume took only one message.
      assertEquals("1", text(runner.call("consume", params("queueName", queue, "ackMode", "IMMEDIATE"))));
      assertEquals("2", text(runner.call("consume", params("queueName", queue))));
      assertEquals("3", text(runner.call("consume", params("queueName", queue))));
    }
  }

  @Test
  void theConfigPriorityAppliesToAMessageThatSetsNone() throws Exception {
    // The override sets a priority of 7 on the connector configuration.
    try (Runner runner = new Runner(AmqpConnector.class, config("priority", "7"))) {
      declareQueue(runner, "amq.fanout");
      // The properties set only contentType and leave priority unset, so the configured 7 fills it
      // in.
      runner.call("publish", params("exchangeName", "", "routingKeys", List.of(queue), "body", "p", "properties",
                                    "{\"contentType\":\"text/plain\"}"));
      assertEquals(7, attributes(runner.call("consume", params("queueName", queue))).getProperties().getPriority());
    }
  }

  @Test
  void aPublishAfterARolledBackTransactionIsDelivered() throws Exception {
    try (Runner runner = new Runner(AmqpConnector.class, config())) {
      declareQueue(runner, "amq.fanout");
      // The cast expects the runner's connection to be transactional, because begin and rollback
      // are called on it directly.
      AmqpTransactionalConnection connection = (AmqpTransactionalConnection) runner.connection();
      // the host injects the shared channel manager into the connection, as into the operations
      Field manager = AmqpConnection.class.getDeclaredField("amqpChannelManager");
      // Lets reflection write the field even when it is not public; without it, set throws
      // IllegalAccessException.
      manager.setAccessible(true);
      manager.set(connection, Services.lookup(AmqpChannelManager.class));
      // The transaction begins before the ALWAYS_JOIN publish, so that message belongs to it.
      connection.begin();
      runner.call("publish", params("exchangeName", "", "routingKeys", List.of(queue), "body", "rolled back",
                                    "transactionalAction", "ALWAYS_JOIN"));
      // The rollback discards "rolled back". The next publish, which has no transactional action,
      // must still be delivered, so the 2000 ms consume finds "after" first on the queue.
      connection.rollback();
      runner.call("publish", params("exchangeName", "", "routingKeys", List.of(queue), "body", "after"));
      assertEquals("after", text(runner.call("consume", params("queueName", queue, "maximumWait", "2000"))));
    }
  }

  @Test
  void theListenerRepliesToAPublishConsume() throws Exception {
    try (Runner runner = new Runner(AmqpConnector.class, config())) {
      declareQueue(runner, "amq.fanout");
      // The listener's flow completes this future, and the test thread waits on it for at most 5
      // seconds.
      CompletableFuture<String> received = new CompletableFuture<>();
      Source<?, ?> listener = runner.startFlow("listener", params("queueName", queue, "numberOfConsumers", "1", "body", "pong"),
                                               result -> {
                                                 try {
                                                   // A failure to read the stream completes the future
                                                   // exceptionally, so the waiting get fails with that
                                                   // cause and does not hang until the timeout.
                                                   received.complete(text(result));
                                                 } catch (Exception e) {
                                                   received.completeExceptionally(e);
                                                 }
                                                 return null;
                                               });
      // Sends "ping" through the default exchange, routed by the queue name, and waits for the
      // listener's reply, whose text is the listener's "pong" body.
      Object reply = runner.call("publishConsume", params("exchangeName", "", "routingKey", queue, "body", "ping"));
      assertEquals("ping", received.get(5, TimeUnit.SECONDS));
      assertEquals("pong", text(reply));
      // The listener is stopped first so that it cannot take anything left on the queue before the
      // check below.
      runner.stop(listener);
      // AUTO: the request was acked on success
      assertEquals(AmqpError.TIMEOUT, error(runner, "consume", "queueName", queue, "maximumWait", "300"));
    }
  }

  @Test
  void aManualListenerMessageIsAckedByItsAckId() throws Exception {
    try (Runner runner = new Runner(AmqpConnector.class, config())) {
      declareQueue(runner, "amq.fanout");
      // The future carries the ackId seen inside the listener's flow out to the test thread, which
      // acks it from outside the flow.
      CompletableFuture<String> ackId = new CompletableFuture<>();
      Source<?, ?> listener = runner.startFlow("listener", params("queueName", queue, "ackMode", "MANUAL"),
                                               result -> ackId.complete(attributes(result).getAckId()));
      runner.call("publish", params("exchangeName", "", "routingKeys", List.of(queue), "body", "manual"));
      // Waits up to 5 seconds for the id, then acks it. The timeout after the listener stops shows
      // the ack settled the message, since under AMQP an unacked delivery goes back on the queue
      // when its channel closes.
      runner.call("ack", params("ackId", ackId.get(5, TimeUnit.SECONDS)));
      runner.stop(listener);
      assertEquals(AmqpError.TIMEOUT, error(runner, "consume", "queueName", queue, "maximumWait", "300"));
    }
  }

  @Test
  void brokerRefusalsGiveTheConnectorsErrorTypes() throws Exception {
    try (Runner runner = new Runner(AmqpConnector.class, config())) {
      // With mandatory true the broker returns a message that no queue receives, which the
      // connector reports as UNROUTABLE_MESSAGE; routingKeys is given as one string here, not a
      // list.
      assertEquals(AmqpError.UNROUTABLE_MESSAGE,
                   error(runner, "publish", "exchangeName", "", "routingKeys", "nowhere-" + queue, "mandatory", true,
                         "body", "x"));
      // This test never declares its queue, so consuming from it gives QUEUE_NOT_FOUND.
      assertEquals(AmqpError.QUEUE_NOT_FOUND, error(runner, "consume", "queueName", queue));
      // Without a fallback definition, publishing to a missing exchange is reported as
      // EXCHANGE_NOT_FOUND.
      assertEquals(AmqpError.EXCHANGE_NOT_FOUND, error(runner, "publish", "exchangeName", "none-" + queue, "body", "x"));
      // A fallback definition is given, but createFallbackExchange false forbids using it, which
      // gives CREATION_NOT_ALLOWED.
      assertEquals(AmqpError.CREATION_NOT_ALLOWED,
                   error(runner, "publish", "exchangeName", "none-" + queue, "fallbackExchangeDefinition", "{}",
                         "createFallbackExchange", false, "body", "x"));
    }
    try (Runner runner = new Runner(AmqpConnector.class, config("password", "wrong"))) {
      // The wrong password does not stop the Runner from being built; the failure comes on the
      // first call as a ConnectionException, not a ModuleException.
      assertThrows(ConnectionException.class, () -> runner.call("publish", params("body", "x")));
    }
  }
}
