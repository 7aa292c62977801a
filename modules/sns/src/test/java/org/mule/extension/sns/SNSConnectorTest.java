/*
 * Runs the SNS connector's operations end to end against an in-process SNS server, and checks HTTP
 * deliveries with a local receiver that records each request it gets. Setup writes a regions file
 * that points the SDK's us-east-1 SNS endpoint at the local server's port, so the connector
 * reaches it without a custom endpoint setting. Each test builds connector properties with props()
 * and runs operations through call(), which opens a fresh Runner per call. It then checks the
 * unwrapped output or, through errorOf, the error type. Topics and applications get random names
 * so tests sharing the one server don't collide, while the received queue is shared and read in
 * arrival order.
 */
package org.mule.extension.sns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import host.Runner;
import local.sns.SnsServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.sns.api.model.Endpoint;
import org.mule.extension.sns.api.model.PlatformApplication;
import org.mule.extension.sns.api.model.Subscription;
import org.mule.extension.sns.internal.error.exception.SNSErrorType;
import org.mule.extension.sns.internal.extension.SNSConnector;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

class SNSConnectorTest {

  /**
   * ARN prefix of the local account and region; ARNs the server hands out begin with it, as
   * platformApplications checks with prefix + app/GCM/ + name.
   */
  private static final String PREFIX = "arn:aws:sns:us-east-1:123456789012:";

  private static SnsServer sns;
  private static HttpServer receiver;
  /**
   * Each HTTP delivery to the receiver is stored as the x-amz-sns-message-type header value, a
   * space, then the raw body, so a test can test the type with startsWith and the JSON with
   * contains.
   */
  private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
  /**
   * Temporary regions file pointing the SDK at the local server; removed in stop.
   */
  private static Path regions;

  @BeforeAll
  static void start() throws Exception {
    sns = new SnsServer(0, 2, "test-topic");
    // Written only after the server exists because the file embeds sns.port(); the endpoint is
    // declared HTTPS only, which is why props also turns certificate checks off.
    regions = Files.createTempFile("sns-regions", ".xml");
    Files.writeString(regions, "<XmlResponse><Regions><Region><Name>us-east-1</Name><Domain>amazonaws.com</Domain>"
        + "<Endpoint><ServiceName>sns</ServiceName><Http>false</Http><Https>true</Https><Hostname>127.0.0.1:"
        + sns.port() + "</Hostname></Endpoint></Region></Regions></XmlResponse>");
    // Bound to loopback on a free port; subscribe tests build their HTTP endpoint from this
    // address.
    receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    receiver.createContext("/", exchange -> {
      // The body is read fully and recorded before the reply, so a test polling received sees the
      // delivery before the server's request completes; length -1 sends a 200 with no body.
      try (InputStream in = exchange.getRequestBody()) {
        received.add(exchange.getRequestHeaders().getFirst("x-amz-sns-message-type") + " "
            + new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    receiver.start();
  }

  @AfterAll
  static void stop() throws Exception {
    // stop(0) closes the receiver without waiting for exchanges in progress; the regions file is
    // deleted last, after the server using it is closed.
    receiver.stop(0);
    sns.close();
    Files.deleteIfExists(regions);
  }

  /**
   * Builds a new configuration on every call so a test can change its copy without affecting other
   * tests. testTopic must name an existing topic, as connectionNeedsAnExistingTestTopic shows. The
   * keys prefixed with system. carry the regions file override and the switch that disables
   * certificate checking.
   */
  private static Properties props() {
    Properties props = new Properties();
    props.setProperty("extension", SNSConnector.class.getName());
    props.setProperty("connection", "basic");
    props.setProperty("accessKey", "local");
    props.setProperty("secretKey", "local");
    props.setProperty("testTopic", PREFIX + "test-topic");
    props.setProperty("system.com.amazonaws.regions.RegionUtils.fileOverride", regions.toString());
    props.setProperty("system.com.amazonaws.sdk.disableCertChecking", "true");
    return props;
  }

  /** Calls an operation and returns its output, every page read for a paged one. */
  private static Object call(Properties props, String operation, Object... nameValues) throws Exception {
    // nameValues alternate name and value, so call("x", "a", 1, "b", 2) passes {a=1, b=2}; an odd
    // count throws ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps its
    // last value.
    Map<String, Object> parameters = new HashMap<>();
    for (int i = 0; i < nameValues.length; i += 2) {
      parameters.put((String) nameValues[i], nameValues[i + 1]);
    }
    // Every call gets its own Runner, closed when the call ends, and the output is detached while
    // that runner is still open.
    try (Runner runner = new Runner(SNSConnector.class, props)) {
      Object output = runner.detach(runner.call(operation, parameters));
      // Paged operations yield a list of Result items; each is unwrapped to its output, which is
      // why listTopics here returns plain ARN strings comparable with newTopic's results.
      if (output instanceof List) {
        return ((List<?>) output).stream().map(item -> ((Result<?, ?>) item).getOutput()).collect(Collectors.toList());
      }
      // A single Result is unwrapped to its output; anything else, including null from an
      // operation with no output, is returned unchanged.
      return output instanceof Result ? ((Result<?, ?>) output).getOutput() : output;
    }
  }

  private static Object call(String operation, Object... nameValues) throws Exception {
    return call(props(), operation, nameValues);
  }

  /**
   * Random name keeps each test's topic distinct on the shared server; returns the new topic ARN.
   */
  private static String newTopic() throws Exception {
    return (String) call("createTopic", "topicName", "t-" + UUID.randomUUID());
  }

  /**
   * Requires the operation to throw ModuleException and returns its type cast to SNSErrorType; no
   * exception or another type fails the test.
   */
  private static SNSErrorType errorOf(Executable executable) {
    return (SNSErrorType) assertThrows(ModuleException.class, executable::run).getType();
  }

  /**
   * Lets lambdas that run call(...) throw checked Exception, which Runnable would not allow.
   */
  interface Executable {

    void run() throws Exception;
  }

  // ---------------------------------------------------------------- jobs

  @Test
  void createListAndDeleteTopics() throws Exception {
    String first = newTopic();
    String second = newTopic();
    List<?> topics = (List<?>) call("listTopics");
    // At least three topics: the two just created plus test-topic, created when the server starts;
    // other tests may add more.
    assertTrue(topics.containsAll(List.of(first, second)) && topics.size() >= 3, topics.toString());

    call("deleteTopic", "topicArn", first);
    // A deleted topic no longer appears in the next listing.
    assertFalse(((List<?>) call("listTopics")).contains(first));
  }

  @Test
  void setAndGetTopicAttributes() throws Exception {
    String topic = newTopic();
    call("setTopicAttributes", "topicArn", topic, "attributeName", "DisplayName", "attributeValue", "Shown");
    Map<?, ?> attributes = (Map<?, ?>) call("getTopicAttributes", "topicArn", topic);
    assertEquals("Shown", attributes.get("DisplayName"));
    // TopicArn is reported among the attributes next to the one just set.
    assertEquals(topic, attributes.get("TopicArn"));
  }

  @Test
  void addAndRemovePermission() throws Exception {
    String topic = newTopic();
    // Account 111122223333 must show up in the policy as principal arn:aws:iam::111122223333:root
    // and the label l1 as the statement Sid.
    call("addPermission", "topicArn", topic, "label", "l1", "accountIds", "111122223333", "actionNames", "Publish");
    String policy = (String) ((Map<?, ?>) call("getTopicAttributes", "topicArn", topic)).get("Policy");
    assertTrue(policy.contains("\"Sid\":\"l1\"") && policy.contains("arn:aws:iam::111122223333:root"), policy);

    call("removePermission", "topicArn", topic, "label", "l1");
    // Removing by label drops that statement, so l1 no longer occurs anywhere in the policy.
    assertFalse(((String) ((Map<?, ?>) call("getTopicAttributes", "topicArn", topic)).get("Policy")).contains("l1"));
  }

  @Test
  void subscribeConfirmAndPublishWithAttributes() throws Exception {
    String topic = newTopic();
    // HTTP subscription endpoint aimed at the local receiver.
    String endpoint = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/";
    // An HTTP subscription is not active at once: subscribe returns pending confirmation and the
    // server posts a SubscriptionConfirmation to the endpoint.
    assertEquals("pending confirmation", call("subscribe", "topicArn", topic, "protocol", "HTTP", "endpoint", endpoint));
    // poll waits at most 10 seconds and returns null on timeout, which makes the next assertion
    // fail.
    String confirmation = received.poll(10, TimeUnit.SECONDS);
    assertTrue(confirmation.startsWith("SubscriptionConfirmation "), confirmation);
    // Pulls the Token value out of the recorded JSON body; when no Token is present the whole
    // string is returned unchanged and the confirm call fails.
    String token = confirmation.replaceAll(".*\"Token\":\"([^\"]+)\".*", "$1");

    String subscription = (String) call("confirmSubscription", "topicArn", topic, "token", token);
    // A confirmed subscription ARN is the topic ARN, a colon, then an id.
    assertTrue(subscription.startsWith(topic + ":"), subscription);

    // messageAttributes is JSON: the string red arrives with type String, and the number 42
    // arrives with type Number and its value as the text "42".
    call("publish", "topicArn", topic, "message", "hello", "subject", "hi",
         "messageAttributes", "{\"color\":\"red\",\"n\":42}");
    String notification = received.poll(10, TimeUnit.SECONDS);
    assertTrue(notification.startsWith("Notification ") && notification.contains("\"Message\":\"hello\"")
        && notification.contains("\"color\":{\"Type\":\"String\",\"Value\":\"red\"}")
        && notification.contains("\"n\":{\"Type\":\"Number\",\"Value\":\"42\"}"), notification);
  }

  @Test
  void listGetSetAndRemoveSubscriptions() throws Exception {
    String topic = newTopic();
    // SQS subscriptions need no confirmation step here, so subscribe returns the subscription ARN
    // directly.
    String subscription = (String) call("subscribe", "topicArn", topic, "protocol", "SQS", "endpoint",
                                        "arn:aws:sqs:us-east-1:123456789012:q1");
    // The topic goes in as the arn parameter, and the results are Subscription objects.
    List<?> byTopic = (List<?>) call("listSubscriptionsByTopic", "arn", topic);
    assertEquals(List.of(subscription), byTopic.stream().map(s -> ((Subscription) s).getSubscriptionArn())
        .collect(Collectors.toList()));
    assertTrue(((List<?>) call("listSubscriptions")).stream()
        .anyMatch(s -> ((Subscription) s).getSubscriptionArn().equals(subscription)));

    call("setSubscriptionAttributes", "subscriptionArn", subscription, "attributeName", "RawMessageDelivery",
         "attributeValue", "true");
    Map<?, ?> attributes = (Map<?, ?>) call("getSubscriptionAttributes", "subscriptionArn", subscription);
    assertEquals("true", attributes.get("RawMessageDelivery"));
    // Protocol is reported in lower case although it was given as SQS.
    assertEquals("sqs", attributes.get("Protocol"));

    call("unsubscribe", "subscriptionArn", subscription);
    // Once unsubscribed, the topic's paged listing is an empty list.
    assertEquals(List.of(), call("listSubscriptionsByTopic", "arn", topic));
  }

  @Test
  void platformApplications() throws Exception {
    String name = "app-" + UUID.randomUUID();
    String application = (String) call("createPlatformApplication", "name", name, "platform", "GCM",
                                       "attributes", "{\"PlatformCredential\":\"key\"}");
    // Application ARN is the prefix, app/, the platform, a slash and the name.
    assertEquals(PREFIX + "app/GCM/" + name, application);
    // This operation takes one JSON object holding both the application ARN and the attribute map.
    call("setPlatformApplicationAttributes", "platformApplicationAttributes",
         "{\"platformApplicationArn\":\"" + application + "\",\"attributes\":{\"EventEndpointCreated\":\"arn:x\"}}");
    // The exact map shows Enabled true added by the server next to the set attribute;
    // PlatformCredential given at creation is not returned.
    assertEquals(Map.of("Enabled", "true", "EventEndpointCreated", "arn:x"),
                 call("getPlatformApplicationAttributes", "platformApplicationArn", application));
    assertTrue(((List<?>) call("listPlatformApplications")).stream()
        .anyMatch(a -> ((PlatformApplication) a).getPlatformApplicationArn().equals(application)));

    call("deletePlatformApplication", "platformApplicationArn", application);
    assertFalse(((List<?>) call("listPlatformApplications")).stream()
        .anyMatch(a -> ((PlatformApplication) a).getPlatformApplicationArn().equals(application)));
  }

  @Test
  void platformEndpoints() throws Exception {
    String application = (String) call("createPlatformApplication", "name", "app-" + UUID.randomUUID(),
                                       "platform", "GCM", "attributes", "{\"PlatformCredential\":\"key\"}");
    // Three endpoints with tokens d1 to d3 and different user data; only the first ARN is kept for
    // later checks.
    String first = (String) call("createPlatformEndpoint", "platformApplicationArn", application, "token", "d1",
                                 "customUserData", "me");
    call("createPlatformEndpoint", "platformApplicationArn", application, "token", "d2", "customUserData", "you");
    call("createPlatformEndpoint", "platformApplicationArn", application, "token", "d3", "customUserData", "them");
    assertEquals(3, ((List<?>) call("listEndpointsByPlatformApplication", "arn", application)).size());

    // Takes one JSON object with endpointArn and attributes; Enabled is sent as the string false.
    call("setEndpointAttributes", "endpoint", "{\"endpointArn\":\"" + first + "\",\"attributes\":{\"Enabled\":\"false\"}}");
    assertEquals(Map.of("Token", "d1", "Enabled", "false", "CustomUserData", "me"),
                 call("getEndpointAttributes", "endpointArn", first));
    // Publishing by targetArn with an empty topicArn reaches the disabled endpoint and fails as
    // ENDPOINT_DISABLED, not as the UNDEFINED_TOPIC an empty topic alone gives.
    assertEquals(SNSErrorType.ENDPOINT_DISABLED,
                 errorOf(() -> call("publish", "topicArn", "", "targetArn", first, "message", "hi")));

    call("deleteEndpoint", "endpointArn", first);
    assertFalse(((List<?>) call("listEndpointsByPlatformApplication", "arn", application)).stream()
        .anyMatch(e -> ((Endpoint) e).getEndpointArn().equals(first)));
  }

  // ---------------------------------------------------------------- rules and errors

  @Test
  void missingTopicIsNotFoundAndNoTopicAtAllIsUndefined() throws Exception {
    // A well-formed ARN with no topic behind it maps to NOT_FOUND, for reads and publishes alike.
    assertEquals(SNSErrorType.NOT_FOUND, errorOf(() -> call("getTopicAttributes", "topicArn", PREFIX + "no-such")));
    assertEquals(SNSErrorType.NOT_FOUND, errorOf(() -> call("publish", "topicArn", PREFIX + "no-such",
                                                            "message", "x")));
    // An empty topicArn with no defaultTopicArn in the configuration maps to UNDEFINED_TOPIC.
    assertEquals(SNSErrorType.UNDEFINED_TOPIC, errorOf(() -> call("subscribe", "topicArn", "", "protocol", "SQS",
                                                                  "endpoint", "arn:aws:sqs:us-east-1:1:q")));
  }

  @Test
  void emptyTopicFallsBackToTheDefaultTopic() throws Exception {
    String topic = newTopic();
    Properties props = props();
    // defaultTopicArn supplies the topic when topicArn is empty; the read-back uses the plain
    // props and the explicit ARN.
    props.setProperty("defaultTopicArn", topic);
    call(props, "setTopicAttributes", "topicArn", "", "attributeName", "DisplayName", "attributeValue", "Default");
    assertEquals("Default", ((Map<?, ?>) call("getTopicAttributes", "topicArn", topic)).get("DisplayName"));
  }

  @Test
  void confirmWithAWrongTokenIsAnInvalidParameter() throws Exception {
    String topic = newTopic();
    // A token the server never issued maps to INVALID_PARAMETER.
    assertEquals(SNSErrorType.INVALID_PARAMETER,
                 errorOf(() -> call("confirmSubscription", "topicArn", topic, "token", "bad")));
  }

  @Test
  void publishWithABooleanAttributeSendsItAsAString() throws Exception {
    String topic = newTopic();
    // A JSON boolean attribute is accepted, and publish still returns a String.
    assertTrue(call("publish", "topicArn", topic, "message", "hi", "messageAttributes", "{\"urgent\":true}")
        instanceof String);
  }

  @Test
  void connectionNeedsAnExistingTestTopic() {
    Properties props = props();
    // props is this test's own copy, so changing and then removing testTopic affects no other
    // test; both a missing topic and no test topic at all fail the connection.
    props.setProperty("testTopic", PREFIX + "no-such");
    assertThrows(ConnectionException.class, () -> call(props, "listTopics"));
    props.remove("testTopic");
    assertThrows(ConnectionException.class, () -> call(props, "listTopics"));
  }
}
