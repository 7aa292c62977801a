/*
 * Runs the SQS connector's operations against LocalSqs, started once for the class on two free
 * ports, one for SQS and one for S3. Each call runs a single operation through Runner.run with
 * properties from props(), which aim the connector at the front through customSqsEndpoint. Helpers
 * create randomly named queues, receive up to ten messages, read queue depth as
 * "visible+in-flight" text and unwrap error types. Queues live for the whole run and are not
 * cleaned up, so tests stay apart through unique names. Only the front is stopped afterwards,
 * since start returns no handle to the other servers.
 */
package org.mule.extension.sqs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

import host.Runner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.sqs.api.model.BatchResult;
import org.mule.extension.sqs.api.model.Message;
import org.mule.extension.sqs.api.model.SendMessageResult;
import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.extension.sqs.internal.extension.SQSConnector;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

class SQSConnectorTest {

  private static HttpServer server;
  private static int port;
  private static int s3Port;

  @BeforeAll
  static void startServers() throws Exception {
    // Both ports are released again before LocalSqs binds them.
    port = freePort();
    s3Port = freePort();
    server = LocalSqs.start(port, s3Port);
  }

  @AfterAll
  static void stopFront() {
    server.stop(0);
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static Properties props() {
    Properties props = new Properties();
    props.setProperty("extension", SQSConnector.class.getName());
    props.setProperty("connection", "basic");
    props.setProperty("accessKey", "x");
    props.setProperty("secretKey", "x");
    props.setProperty("customSqsEndpoint", "http://127.0.0.1:" + port);
    // Names the queue LocalSqs creates at start; connectionNeedsTestQueueAndKeys shows the
    // connection fails without it.
    props.setProperty("testQueueArn", "arn:aws:sqs:us-east-1:000000000000:test-queue");
    return props;
  }

  private static Object call(Properties props, String operation, Object... nameValues) throws Exception {
    Map<String, Object> parameters = new HashMap<>();
    // Pairs alternate name and value; values need not be strings, e.g. a received Message or a Map
    // of attributes.
    for (int i = 0; i < nameValues.length; i += 2) {
      parameters.put((String) nameValues[i], nameValues[i + 1]);
    }
    return Runner.run(SQSConnector.class, props, operation, parameters);
  }

  private static Object call(String operation, Object... nameValues) throws Exception {
    return call(props(), operation, nameValues);
  }

  private static String newQueue() throws Exception {
    return (String) call("createQueue", "queueName", "q-" + UUID.randomUUID());
  }

  @SuppressWarnings("unchecked")
  private static List<Message> receive(String queue, Object... more) throws Exception {
    // Puts queueUrl and maxNumberOfMessages "10" first, then the extra pairs; a later pair with
    // the same name overwrites the default in the map, e.g. receive(q, "visibilityTimeout", "600")
    // builds six entries.
    Object[] args = new Object[4 + more.length];
    System.arraycopy(new Object[] {"queueUrl", queue, "maxNumberOfMessages", "10"}, 0, args, 0, 4);
    System.arraycopy(more, 0, args, 4, more.length);
    return (List<Message>) call("receiveMessages", args);
  }

  /**
   * Joins the visible and in-flight counts, e.g. "2+0" means two waiting and none being handled;
   * an absent attribute shows as null.
   */
  private static String count(String queue) throws Exception {
    Map<?, ?> attributes = (Map<?, ?>) call("getQueueAttributes", "queueUrl", queue, "attributeNames",
                                           "ApproximateNumberOfMessages,ApproximateNumberOfMessagesNotVisible");
    return attributes.get("ApproximateNumberOfMessages") + "+" + attributes.get("ApproximateNumberOfMessagesNotVisible");
  }

  /**
   * Requires a ModuleException and returns its type as SQSErrorType; no exception or another type
   * fails the test.
   */
  private static SQSErrorType errorOf(Executable executable) {
    return (SQSErrorType) assertThrows(ModuleException.class, executable::run).getType();
  }

  interface Executable {

    void run() throws Exception;
  }

  // ---------------------------------------------------------------- jobs

  @Test
  void sendMessageAndReceiveItWithItsAttributes() throws Exception {
    String queue = newQueue();
    SendMessageResult sent = (SendMessageResult) call("sendMessage", "queueUrl", queue, "message",
        "{\"body\":\"hello\",\"messageAttributes\":{\"color\":{\"stringValue\":\"red\",\"dataType\":\"String\"}}}");
    // Pins the body digest the send result reports for the body hello.
    assertEquals("5d41402abc4b2a76b9719d911017c592", sent.getMd5OfMessageBody());

    Message received = receive(queue).get(0);
    assertEquals(sent.getMessageId(), received.getId());
    assertEquals("hello", received.getBody());
    assertEquals("red", received.getMessageAttributes().get("color").getStringValue());
  }

  @Test
  void receivedMessageWithAStringAttributeCanBeSentOn() throws Exception {
    String queue = newQueue();
    call("sendMessage", "queueUrl", queue, "message",
         "{\"body\":\"pass on\",\"messageAttributes\":{\"color\":{\"stringValue\":\"red\",\"dataType\":\"String\"}}}");
    String next = newQueue();
    // The received Message object itself is passed as the message, and its String attribute
    // survives being sent on.
    call("sendMessage", "queueUrl", next, "message", receive(queue).get(0));
    assertEquals("red", receive(next).get(0).getMessageAttributes().get("color").getStringValue());
  }

  @Test
  void sendMessageBatchReportsEachEntry() throws Exception {
    String queue = newQueue();
    BatchResult result = (BatchResult) call("sendMessageBatch", "queueUrl", queue, "messages",
                                            "[{\"id\":\"a\",\"body\":\"one\"},{\"id\":\"b\",\"body\":\"two\"}]");
    // Successful lists the entry ids of the batch in order.
    assertEquals(List.of("a", "b"), result.getSuccessful());
    assertEquals("2+0", count(queue));
  }

  @Test
  void deleteMessageAndBatch() throws Exception {
    String queue = newQueue();
    call("sendMessageBatch", "queueUrl", queue, "messages",
         "[{\"id\":\"a\",\"body\":\"one\"},{\"id\":\"b\",\"body\":\"two\"}]");
    List<Message> messages = receive(queue);
    assertEquals(2, messages.size());

    call("deleteMessage", "queueUrl", queue, "receiptHandle", messages.get(0).getReceiptHandle());
    // One good and one bogus handle: the call succeeds, listing ok as successful and reporting
    // ReceiptHandleIsInvalid for bad instead of throwing.
    BatchResult result = (BatchResult) call("deleteMessageBatch", "queueUrl", queue, "receiptHandles",
        "[{\"id\":\"ok\",\"receiptHandle\":\"" + messages.get(1).getReceiptHandle() + "\"},"
            + "{\"id\":\"bad\",\"receiptHandle\":\"bogus\"}]");
    assertEquals(List.of("ok"), result.getSuccessful());
    assertEquals("ReceiptHandleIsInvalid", result.getFailed().get(0).getCode());
    // Both messages are gone, one by the single delete and one by the good batch entry.
    assertEquals("0+0", count(queue));
  }

  @Test
  void changeMessageVisibilityAndBatch() throws Exception {
    String queue = newQueue();
    call("sendMessageBatch", "queueUrl", queue, "messages",
         "[{\"id\":\"a\",\"body\":\"one\"},{\"id\":\"b\",\"body\":\"two\"}]");
    // 600 seconds keeps both hidden, so an immediate receive with waitTime 0 returns an empty
    // list.
    List<Message> messages = receive(queue, "visibilityTimeout", "600");
    assertTrue(receive(queue, "waitTime", "0").isEmpty());

    // Setting visibility to 0 makes each message visible again, so both come back in the last
    // receive.
    call("changeMessageVisibility", "queueUrl", queue, "receiptHandle", messages.get(0).getReceiptHandle(),
         "visibilityTimeout", "0");
    BatchResult result = (BatchResult) call("changeMessageVisibilityBatch", "queueUrl", queue, "receiptHandles",
        "[{\"id\":\"x\",\"receiptHandle\":\"" + messages.get(1).getReceiptHandle() + "\",\"visibilityTimeout\":0}]");
    assertEquals(List.of("x"), result.getSuccessful());
    assertEquals(2, receive(queue).size());
  }

  @Test
  void createGetListAndDeleteQueue() throws Exception {
    String name = "life-" + UUID.randomUUID();
    String url = (String) call("createQueue", "queueName", name);
    assertEquals(url, call("getQueueUrl", "queueName", name));
    // The life- prefix is unique to this test, so the list holds exactly this queue's URL.
    assertEquals(List.of(url), call("listQueues", "queueNamePrefix", "life-"));

    call("deleteQueue", "queueUrl", url);
    assertEquals(List.of(), call("listQueues", "queueNamePrefix", "life-"));
  }

  @Test
  void setAndGetQueueAttributes() throws Exception {
    String queue = newQueue();
    call("setQueueAttributes", "queueUrl", queue, "attributes", "{\"VisibilityTimeout\":\"45\"}");
    // Asking for one attribute returns exactly that attribute.
    assertEquals(Map.of("VisibilityTimeout", "45"),
                 call("getQueueAttributes", "queueUrl", queue, "attributeNames", "VisibilityTimeout"));
  }

  @Test
  void listDeadLetterSourceQueues() throws Exception {
    String dlq = newQueue();
    // QueueArn from the full attribute set becomes the deadLetterTargetArn; maxReceiveCount is
    // written as a JSON string.
    String arn = (String) ((Map<?, ?>) call("getQueueAttributes", "queueUrl", dlq)).get("QueueArn");
    String source = (String) call("createQueue", "queueName", "src-" + UUID.randomUUID(), "attributes",
        Map.of("RedrivePolicy", "{\"deadLetterTargetArn\":\"" + arn + "\",\"maxReceiveCount\":\"3\"}"));
    assertEquals(List.of(source), call("listDeadLetterSourceQueues", "queueUrl", dlq));
  }

  @Test
  void purgeQueue() throws Exception {
    String queue = newQueue();
    call("sendMessage", "queueUrl", queue, "message", "{\"body\":\"gone\"}");
    call("purgeQueue", "queueUrl", queue);
    // After a purge nothing remains, visible or in flight.
    assertEquals("0+0", count(queue));
  }

  @Test
  void addAndRemovePermission() throws Exception {
    String queue = newQueue();
    call("addPermission", "queueUrl", queue, "label", "l1", "accountIds", "123456789012", "actions", "SendMessage");
    call("removePermission", "queueUrl", queue, "label", "l1");
  }

  @Test
  void largePayloadGoesThroughS3() throws Exception {
    Properties props = props();
    // A 10-byte threshold sends the 28-byte body below to the bucket.
    props.setProperty("largePayloadSupport", "{\"bucket\":\"large-payloads\",\"customS3Endpoint\":\"http://127.0.0.1:"
        + s3Port + "\",\"messageSizeThreshold\":10,\"messageSizeThresholdUnit\":\"BYTE\"}");
    String queue = newQueue();
    call(props, "sendMessage", "queueUrl", queue, "message", "{\"body\":\"a body longer than ten bytes\"}");

    // Plain props get the stored body, a pointer naming the bucket; visibilityTimeout 0 leaves the
    // message receivable again straight away for the next call.
    Message plain = receive(queue, "visibilityTimeout", "0").get(0);
    assertTrue(plain.getBody().contains("large-payloads"), plain.getBody());
    @SuppressWarnings("unchecked")
    List<Message> extended = (List<Message>) call(props, "receiveMessages", "queueUrl", queue);
    assertEquals("a body longer than ten bytes", extended.get(0).getBody());
  }

  @Test
  void receiveMessagesSourceDeletesWhatItHandledUnlessPreserved() throws Exception {
    String queue = newQueue();
    call("sendMessage", "queueUrl", queue, "message", "{\"body\":\"kept\"}");
    try (Runner runner = new Runner(SQSConnector.class, props())) {
      // With preserveMessages true and a 1-second visibility timeout, the handled message stays
      // queued and an ordinary receive gets it afterwards.
      List<Result<?, ?>> results = runner.source("receivemessages", Map.of("queueUrl", queue, "preserveMessages",
                                                                             "true", "visibilityTimeout", "1",
                                                                             "waitTime", "1"), 1, 10000);
      assertEquals("kept", results.get(0).getOutput());
    }
    assertEquals("kept", receive(queue, "waitTime", "5").get(0).getBody());

    String other = newQueue();
    call("sendMessage", "queueUrl", other, "message", "{\"body\":\"taken\"}");
    try (Runner runner = new Runner(SQSConnector.class, props())) {
      // Without preserveMessages the handled message is deleted: one result arrives and the queue
      // then counts 0+0.
      List<Result<?, ?>> results = runner.source("receivemessages", Map.of("queueUrl", other, "waitTime", "1"), 2,
                                                 3000);
      assertEquals(1, results.size());
      assertEquals("taken", results.get(0).getOutput());
    }
    assertEquals("0+0", count(other));
  }

  @Test
  void receiveMessagesSourceOnAMissingQueueFailsToStart() throws Exception {
    try (Runner runner = new Runner(SQSConnector.class, props())) {
      // A URL on the local server for a queue that doesn't exist makes the source fail to start
      // with ConnectionException.
      assertThrows(ConnectionException.class, () -> runner.source("receivemessages", Map.of("queueUrl",
          "http://127.0.0.1:" + port + "/000000000000/no-such-queue", "waitTime", "1"), 1, 3000));
    }
  }

  // ---------------------------------------------------------------- rules and errors

  @Test
  void missingQueueIsInvalidData() {
    // A missing queue maps to INVALID_DATA whether it is looked up by name or addressed by URL.
    assertEquals(SQSErrorType.INVALID_DATA, errorOf(() -> call("getQueueUrl", "queueName", "no-such-queue")));
    assertEquals(SQSErrorType.INVALID_DATA, errorOf(() -> call("sendMessage", "queueUrl",
        "http://127.0.0.1:" + port + "/000000000000/no-such-queue", "message", "{\"body\":\"x\"}")));
  }

  @Test
  void queueUrlFallsBackToTheDefaultAndIsRequired() throws Exception {
    String queue = newQueue();
    Properties props = props();
    props.setProperty("defaultQueueUrl", queue);
    // An empty queueUrl falls back to defaultQueueUrl.
    call(props, "sendMessage", "queueUrl", "", "message", "{\"body\":\"to default\"}");
    assertEquals("to default", receive(queue).get(0).getBody());

    // With neither queueUrl nor a default, purgeQueue fails as INVALID_DATA.
    assertEquals(SQSErrorType.INVALID_DATA, errorOf(() -> call("purgeQueue")));
  }

  @Test
  void waitTimeAboveTwentySecondsIsOutOfRange() throws Exception {
    String queue = newQueue();
    // 21 is one second above the largest allowed wait time of 20.
    assertEquals(SQSErrorType.PARAMETER_OUT_OF_RANGE, errorOf(() -> receive(queue, "waitTime", "21")));
  }

  @Test
  void largePayloadThresholdAndBucketAreChecked() throws Exception {
    String queue = newQueue();
    Properties props = props();
    // 257 in the default unit is outside the allowed range, and the check fires when the
    // connection is made, even for listQueues.
    props.setProperty("largePayloadSupport", "{\"bucket\":\"large-payloads\",\"messageSizeThreshold\":257}");
    assertEquals(SQSErrorType.MESSAGE_SIZE_THRESHOLD_OUT_OF_RANGE, errorOf(() -> call(props, "listQueues")));

    // A 1-byte threshold forces "big" to S3, so the missing bucket fails the send with
    // S3_BUCKET_NOT_FOUND.
    props.setProperty("largePayloadSupport", "{\"bucket\":\"no-bucket\",\"customS3Endpoint\":\"http://127.0.0.1:"
        + s3Port + "\",\"messageSizeThreshold\":1,\"messageSizeThresholdUnit\":\"BYTE\"}");
    assertEquals(SQSErrorType.S3_BUCKET_NOT_FOUND, errorOf(() -> call(props, "sendMessage", "queueUrl", queue,
                                                                       "message", "{\"body\":\"big\"}")));
  }

  @Test
  void connectionNeedsTestQueueAndKeys() {
    Properties noTestQueue = props();
    noTestQueue.remove("testQueueArn");
    // Without testQueueArn the connection fails, with a ModuleException of type INVALID_DATA as
    // its cause.
    ConnectionException failed = assertThrows(ConnectionException.class, () -> call(noTestQueue, "listQueues"));
    assertEquals(SQSErrorType.INVALID_DATA, ((ModuleException) failed.getCause()).getType());

    Properties noKeys = props();
    // An empty secret key also fails the connection.
    noKeys.setProperty("secretKey", "");
    assertThrows(ConnectionException.class, () -> call(noKeys, "listQueues"));
  }
}
