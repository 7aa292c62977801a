/*
 * Exercises the connector's streaming sources against one SalesforceServer and one Runner that the
 * whole class shares. The sources covered are topic, generic-channel, platform-event, replay and
 * object-polling listeners. Tests first create data through operations using call and save, then
 * observe it in one of two ways: listen starts a long-lived flow that feeds a queue, and receive
 * runs a source until a given count of messages arrives. Message bodies and attributes are read as
 * plain maps through output, data and attribute. Server state persists across tests, so most tests
 * publish their own channel names to keep earlier events out of their replays.
 */
package org.mule.extension.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.extension.SalesforceExtension;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.source.Source;

import host.Runner;
import sfserver.SalesforceServer;

/** The listeners and streaming events of the connector, run through the runner against the stand-in server. */
class SalesforceStreamingTest {

  /**
   * Both are started once in start and closed in stop, so every test sees the records and events
   * left by earlier tests.
   */
  private static SalesforceServer server;
  private static Runner runner;

  @BeforeAll
  static void start() throws Exception {
    // The server is started with port 0, and its real address is read back afterwards through
    // baseUrl rather than assumed.
    server = SalesforceServer.start(0);
    Properties properties = Runner.load(Path.of("example.properties"));
    // This overrides the url from example.properties so that the connector's SOAP login goes to
    // this server, with the API version carried in the path.
    properties.setProperty("url", server.baseUrl() + "/services/Soap/u/48.0");
    // The Runner receives the properties at construction, so url has to be set before this line.
    runner = new Runner(SalesforceExtension.class, properties);
  }

  @AfterAll
  static void stop() {
    // The runner is closed first, which also ends the flows started by listen, while the server is
    // still up to answer their disconnects.
    runner.close();
    server.close();
  }

  private static Object call(String operation, Map<String, ?> parameters) throws Exception {
    // Callers cast the detached value to the operation's payload type, such as Result, List or
    // BulkOperationResult.
    return runner.detach(runner.call(operation, parameters));
  }

  private static String save(String operation, String type, String json) throws Exception {
    // Runs a bulk create or update with one JSON array. If the call is not successful, the
    // assertion fails the test with the first item's message. It returns only the first item's id,
    // even when several records are sent.
    BulkOperationResult<Result> saved = (BulkOperationResult<Result>) call(operation, Map.of("type", type, "records", json));
    assertTrue(saved.isSuccessful(), () -> saved.getItems().get(0).getMessage());
    return saved.getItems().get(0).getPayload().getId();
  }

  /** Starts a listener whose messages go to the queue; it runs until the runner closes. */
  private static BlockingQueue<org.mule.runtime.extension.api.runtime.operation.Result<?, ?>> listen(String source,
                                                                                                     Map<String, ?> parameters)
      throws Exception {
    // The queue is unbounded, so the handler's add never blocks the source's delivery thread.
    BlockingQueue<org.mule.runtime.extension.api.runtime.operation.Result<?, ?>> messages = new LinkedBlockingQueue<>();
    // The handler returns null, so the flow gives no response back to the source.
    runner.startFlow(source, parameters, message -> {
      messages.add(message);
      return null;
    });
    // the subscription is sent once the source has connected; events before it are not for this listener
    Thread.sleep(1000);
    return messages;
  }

  private static List<org.mule.runtime.extension.api.runtime.operation.Result<?, ?>> receive(String source,
                                                                                             Map<String, ?> parameters,
                                                                                             int count)
      throws Exception {
    // Waits up to 10000 ms. The assertion then fails the test if the source produced a different
    // number of messages than count, for example on a timeout.
    List<org.mule.runtime.extension.api.runtime.operation.Result<?, ?>> messages = runner.source(source, parameters, count, 10000);
    assertEquals(count, messages.size());
    return messages;
  }

  private static Map<String, Object> output(org.mule.runtime.extension.api.runtime.operation.Result<?, ?> message) {
    // The cast is unchecked. Every listener in these tests delivers a map.
    return (Map<String, Object>) message.getOutput();
  }

  private static Object data(org.mule.runtime.extension.api.runtime.operation.Result<?, ?> message, String field) {
    // Generic and platform events carry their content under a nested "data" map, so the field is
    // read one level down.
    return ((Map<String, Object>) output(message).get("data")).get(field);
  }

  private static Object attribute(org.mule.runtime.extension.api.runtime.operation.Result<?, ?> message, String name) {
    // getAttributes returns an Optional, and get() throws if a message has no attributes.
    return ((Map<String, Object>) message.getAttributes().get()).get(name);
  }

  @Test
  void topicListenersTellOfTheRecordsOfThePublishedTopic() throws Exception {
    // Publishing creates a PushTopic named Accounts. The repeat below, with Phone added, must
    // return the same id.
    Result topic = (Result) call("publishTopic", Map.of("topicName", "Accounts", "query", "SELECT Id, Name FROM Account"));
    assertTrue(topic.isSuccess());
    // publishing a topic of the same name updates it
    assertEquals(topic.getId(), ((Result) call("publishTopic", Map.of("topicName", "Accounts", "query",
                                                                     "SELECT Id, Name, Phone FROM Account"))).getId());

    // The listener starts after the topic exists and before the record is created, so the create
    // arrives as a live event.
    BlockingQueue<org.mule.runtime.extension.api.runtime.operation.Result<?, ?>> events =
        listen("subscribe-topic-listener", Map.of("topic", "Accounts"));
    // Phone is included because only the updated query selects it. The expected map below
    // therefore proves that the second publish replaced the query.
    String id = save("create", "Account", "[{\"Name\": \"Acme\", \"Phone\": \"555\"}]");
    // poll returns null after 10 seconds without an event, and output(null) then fails the test.
    org.mule.runtime.extension.api.runtime.operation.Result<?, ?> created = events.poll(10, TimeUnit.SECONDS);
    assertEquals(Map.of("Id", id, "Name", "Acme", "Phone", "555"), output(created));
    assertEquals("created", attribute(created, "type"));
    assertEquals("/topic/Accounts", attribute(created, "channel"));

    // ALL with autoReplay false replays the stored events from the start. Taking one message works
    // because this is the only Account this class creates.
    org.mule.runtime.extension.api.runtime.operation.Result<?, ?> replayed =
        receive("replay-topic-listener", Map.of("topic", "Accounts", "replayOption", "ALL", "autoReplay", "false"), 1).get(0);
    assertEquals(id, output(replayed).get("Id"));
    // An equal replayId shows that the replay delivered the same stored event, not a new one.
    assertEquals(attribute(created, "replayId"), attribute(replayed, "replayId"));
  }

  @Test
  void channelListenersGetTheGenericEventsPushedToTheChannel() throws Exception {
    // The returned id is what pushGenericEvent takes as channelId, while listeners subscribe by
    // channel name.
    Result channel = (Result) call("publishStreamingChannel", Map.of("channelName", "/u/Notes", "description", "notes"));
    assertTrue(channel.isSuccess());

    BlockingQueue<org.mule.runtime.extension.api.runtime.operation.Result<?, ?>> events =
        listen("subscribe-channel-listener", Map.of("streamingChannel", "/u/Notes"));
    List<PushEventResult> pushed = (List<PushEventResult>) call("pushGenericEvent",
                                                                Map.of("channelId", channel.getId(), "events",
                                                                       "[{\"payload\": \"hello\"}]"));
    // A fanout count of 1 means exactly one subscriber, the listener started above, received the
    // push.
    assertEquals(1, pushed.get(0).getFanoutCount());
    assertEquals("hello", data(events.poll(10, TimeUnit.SECONDS), "payload"));
  }

  @Test
  void platformEventMessagesGoToTheEventsChannel() throws Exception {
    // An event published under the name Order__e is delivered on the channel /event/Order__e read
    // below.
    List<Result> published = (List<Result>) call("publishPlatformEventMessage",
                                                 Map.of("platformEventName", "Order__e", "platformEventMessages",
                                                        "[{\"Note__c\": \"rush\"}]"));
    assertTrue(published.get(0).isSuccess());

    org.mule.runtime.extension.api.runtime.operation.Result<?, ?> event =
        receive("replay-channel-listener",
                Map.of("streamingChannel", "/event/Order__e", "replayOption", "ALL", "autoReplay", "false"), 1).get(0);
    // For platform events, "payload" is itself a map of the event's fields.
    assertEquals("rush", ((Map<String, Object>) data(event, "payload")).get("Note__c"));
  }

  @Test
  void automaticReplayResumesAfterTheLastProcessedEvent() throws Exception {
    // A fresh channel name means the stored events are only the ones pushed here.
    String channel = ((Result) call("publishStreamingChannel", Map.of("channelName", "/u/Resume"))).getId();
    // Each event is pushed in its own call, giving one stored event per payload.
    for (String payload : List.of("one", "two")) {
      call("pushGenericEvent", Map.of("channelId", channel, "events", "[{\"payload\": \"" + payload + "\"}]"));
    }
    Map<String, String> replay = Map.of("streamingChannel", "/u/Resume", "replayOption", "ALL", "autoReplay", "true");
    // The first run with autoReplay true replays both events under ALL, and the second of them is
    // "two".
    assertEquals("two", data(receive("replay-channel-listener", replay, 2).get(1), "payload"));

    call("pushGenericEvent", Map.of("channelId", channel, "events", "[{\"payload\": \"three\"}]"));
    // The same parameters now yield only "three". The position stored by the previous run
    // overrides ALL; without it, the first message would be "one".
    assertEquals("three", data(receive("replay-channel-listener", replay, 1).get(0), "payload"));
  }

  @Test
  void automaticReplayRedeliversTheEventThatFailed() throws Exception {
    String channel = ((Result) call("publishStreamingChannel", Map.of("channelName", "/u/Retry"))).getId();
    for (String payload : List.of("one", "two")) {
      call("pushGenericEvent", Map.of("channelId", channel, "events", "[{\"payload\": \"" + payload + "\"}]"));
    }
    Map<String, String> replay = Map.of("streamingChannel", "/u/Retry", "replayOption", "ALL", "autoReplay", "true");
    BlockingQueue<Object> handled = new LinkedBlockingQueue<>();
    // startFlow returns the Source, so this flow can be stopped on its own while the runner keeps
    // running.
    Source<?, ?> failing = runner.startFlow("replay-channel-listener", replay, message -> {
      handled.add(data(message, "payload"));
      // Throwing for "two" makes that event fail after "one" succeeded, so the stored position
      // should stay at "one".
      if ("two".equals(data(message, "payload"))) {
        throw new IllegalStateException("flow failed");
      }
      return null;
    });
    assertEquals("one", handled.poll(10, TimeUnit.SECONDS));
    assertEquals("two", handled.poll(10, TimeUnit.SECONDS));
    // the flow's error reaches the source's @OnError right after the flow
    Thread.sleep(500);
    // Stopping the failing source leaves the following receive as the only listener on this
    // channel.
    runner.stop(failing);

    // Receiving "two" again, and not "one", shows that the failed event is redelivered and the
    // processed one is skipped.
    assertEquals("two", data(receive("replay-channel-listener", replay, 1).get(0), "payload"));
  }

  @Test
  void replayFromAnIdGivesTheEventsAfterIt() throws Exception {
    String channel = ((Result) call("publishStreamingChannel", Map.of("channelName", "/u/FromId"))).getId();
    call("pushGenericEvent", Map.of("channelId", channel, "events", "[{\"payload\": \"a\"}, {\"payload\": \"b\"}]"));
    // A HashMap copy is needed because Map.of is immutable and replayId is changed below.
    Map<String, String> replay = new HashMap<>(Map.of("streamingChannel", "/u/FromId", "replayOption", "FROM_REPLAY_ID",
                                                      "replayId", "1", "autoReplay", "false"));
    // Two events a and b were pushed to a fresh channel. Asking from replay id 1 yields only b, so
    // a holds id 1 and the replay starts after the given id, not at it.
    assertEquals("b", data(receive("replay-channel-listener", replay, 1).get(0), "payload"));

    replay.put("replayId", "-3");
    // The invalid id makes the source fail with a ModuleException instead of delivering nothing,
    // so the short 1000 ms wait is enough.
    ModuleException invalid = assertThrows(ModuleException.class, () -> runner.source("replay-channel-listener", replay, 1, 1000));
    assertEquals("ReplayId is invalid.", invalid.getMessage());
  }

  @Test
  void objectListenersPollCreatedModifiedAndDeletedRecords() throws Exception {
    // The since value is one minute before now in UTC, in the yyyy-MM-dd HH:mm:ss form, so records
    // created just afterwards fall after it despite truncation to seconds.
    String since = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    String id = save("create", "Contact", "[{\"LastName\": \"Polled\"}]");
    // The Contacts created in this class are limited to this one, so the first polled record is
    // the new one.
    assertEquals(id, output(receive("new-object-listener", Map.of("objectType", "Contact", "since", since), 1).get(0)).get("Id"));

    // The same since value applies to the modified and deleted listeners, and these find the
    // record after its update and its delete.
    save("update", "Contact", "[{\"Id\": \"" + id + "\", \"LastName\": \"Changed\"}]");
    assertEquals("Changed", output(receive("modified-object-listener", Map.of("objectType", "Contact", "since", since), 1)
        .get(0)).get("LastName"));

    call("delete", Map.of("ids", List.of(id)));
    assertEquals(id, output(receive("deleted-object-listener", Map.of("objectType", "Contact", "since", since), 1).get(0))
        .get("Id"));
  }

  @Test
  void objectListenerReadsEveryPageOfAPoll() throws Exception {
    String since = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    StringBuilder leads = new StringBuilder("[");
    // 501 is one more than the page size of 500, which forces a second page.
    for (int i = 0; i < 501; i++) {
      leads.append(i == 0 ? "" : ",").append("{\"LastName\": \"Lead ").append(i).append("\", \"Company\": \"Paged\"}");
    }
    // All 501 leads are created in a single bulk call.
    save("create", "Lead", leads.append("]").toString());
    // the stand-in answers in pages of 500 records; one poll (the next would come after the timeout) reads them all
    assertEquals(501, runner.source("new-object-listener", Map.of("objectType", "Lead", "since", since, "pollInterval", 60000),
                                    501, 10000).size());
  }

  @Test
  void subscribingToAnUnknownTopicIsRefused() throws Exception {
    // A failed subscription is only logged, not thrown, so System.err is captured to see it. The
    // finally block restores the original stream for later tests.
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true));
    try {
      // The unknown topic yields no messages within 2000 ms.
      assertTrue(runner.source("subscribe-topic-listener", Map.of("topic", "Nope"), 1, 2000).isEmpty());
    } finally {
      System.setErr(err);
    }
    // log::toString prints the captured output if the expected error line is absent.
    assertTrue(log.toString().contains("ModuleException: 400::The channel you requested to subscribe to does not exist {/topic/Nope}"),
               log::toString);
  }
}
