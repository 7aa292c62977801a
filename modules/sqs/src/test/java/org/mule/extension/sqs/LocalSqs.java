/*
 * Runs local SQS and S3 servers in-process for the SQS connector tests, or from main until the
 * process is stopped. start creates the large-payloads bucket and waits until s3proxy is running,
 * then starts ElasticMQ on a free backend port, then the front on the requested port. Only then
 * does it create test-queue through the front with the SDK, so the queue exists before start
 * returns. ElasticMQ is told its public address is the front's port, so queue URLs it returns
 * route every later request through forward. forward relays each request and response unchanged
 * except for the added error header.
 */
package org.mule.extension.sqs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;

/**
 * Starts ElasticMQ, an SQS server, in-process on 127.0.0.1 with the queue "test-queue" that validation looks up, and
 * s3proxy, an S3 server over an in-memory store, with the bucket "large-payloads" for large messages.
 * ElasticMQ answers errors of the JSON protocol with the error type only; AWS also sends the older query error code
 * in the header x-amzn-query-error, which the SDK then reports as the error code. A small front on the given port
 * forwards every request to ElasticMQ and adds that header, so errors carry the codes they carry against AWS.
 */
public final class LocalSqs {

  /**
   * Captures the part after # in a JSON __type, e.g. "x#QueueDoesNotExist" gives
   * QueueDoesNotExist; a __type without # does not match, and no header is added.
   */
  private static final Pattern TYPE = Pattern.compile("\"__type\"\\s*:\\s*\"[^\"#]*#([^\"]+)\"");
  /**
   * JSON error types whose query code differs; any other type is used as the code unchanged.
   */
  private static final Map<String, String> QUERY_CODES = Map.of("QueueDoesNotExist", "NonExistentQueue",
                                                                "QueueNameExists", "QueueAlreadyExists");
  /**
   * Query codes sent with the AWS.SimpleQueueService. prefix; QueueDoesNotExist first maps to
   * NonExistentQueue and then becomes AWS.SimpleQueueService.NonExistentQueue.
   */
  private static final Set<String> SQS_PREFIXED = Set.of("NonExistentQueue", "QueueDeletedRecently",
                                                         "PurgeQueueInProgress", "MessageNotInflight",
                                                         "BatchEntryIdsNotDistinct", "BatchRequestTooLong",
                                                         "EmptyBatchRequest", "InvalidBatchEntryId",
                                                         "TooManyEntriesInBatchRequest", "UnsupportedOperation");

  private LocalSqs() {}

  public static HttpServer start(int port, int s3Port) throws Exception {
    BlobStore store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
    store.createContainerInLocation(null, "large-payloads");
    S3Proxy s3 = S3Proxy.builder().blobStore(store)
        .endpoint(URI.create("http://127.0.0.1:" + s3Port)).build();
    s3.start();
    // The proxy starts asynchronously; polling every 10 ms until STARTED means no caller reaches
    // S3 before it serves.
    while (!"STARTED".equals(s3.getState())) {
      Thread.sleep(10);
    }
    int backend;
    // The backend needs its own free port because the requested port belongs to the front.
    try (ServerSocket socket = new ServerSocket(0)) {
      backend = socket.getLocalPort();
    }
    // The server address names the front's port, so queue URLs in responses point at the front,
    // not the backend.
    SQSRestServerBuilder.withInterface("127.0.0.1").withPort(backend)
        .withServerAddress(new NodeAddress("http", "127.0.0.1", port, "")).start().waitUntilStarted();
    HttpClient client = HttpClient.newHttpClient();
    HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    front.createContext("/", exchange -> forward(client, backend, exchange));
    // A cached pool runs exchanges concurrently, so one request waiting on the backend doesn't
    // block others as HttpServer's default single dispatcher would.
    front.setExecutor(Executors.newCachedThreadPool());
    front.start();
    try (SqsClient sqs = SqsClient.builder().endpointOverride(URI.create("http://127.0.0.1:" + port))
        .region(Region.US_EAST_1)
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("x", "x"))).build()) {
      // Created through the front, which must already be running, and closed client-side right
      // after; the credentials are never checked by this setup.
      sqs.createQueue(request -> request.queueName("test-queue"));
    }
    return front;
  }

  private static void forward(HttpClient client, int backend, HttpExchange exchange) throws IOException {
    // Closing the exchange in try-with-resources ends it on every path, including an interrupt
    // before any response.
    try (exchange; InputStream in = exchange.getRequestBody()) {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + backend
          + exchange.getRequestURI()));
      exchange.getRequestHeaders().forEach((name, values) -> {
        // HttpClient rejects these restricted headers with IllegalArgumentException and sets its
        // own; every other header is copied with all its values.
        if (!Set.of("host", "content-length", "connection", "expect", "upgrade").contains(name.toLowerCase())) {
          values.forEach(value -> request.header(name, value));
        }
      });
      // The whole body is buffered and resent with the original method and URI path.
      request.method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(in.readAllBytes()));
      HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
      response.headers().firstValue("content-type").ifPresent(type -> exchange.getResponseHeaders().add("Content-Type", type));
      Matcher type = TYPE.matcher(new String(response.body()));
      // Only 4xx and 5xx replies with a matching __type get the header, e.g. a 400 with
      // QueueDoesNotExist gets AWS.SimpleQueueService.NonExistentQueue;Sender, while any 5xx ends
      // in ;Receiver.
      if (response.statusCode() >= 400 && type.find()) {
        String code = QUERY_CODES.getOrDefault(type.group(1), type.group(1));
        exchange.getResponseHeaders().add("x-amzn-query-error", (SQS_PREFIXED.contains(code)
            ? "AWS.SimpleQueueService." + code : code) + (response.statusCode() < 500 ? ";Sender" : ";Receiver"));
      }
      // -1 tells HttpServer there is no body; otherwise the exact length is known because the body
      // is fully buffered.
      exchange.sendResponseHeaders(response.statusCode(), response.body().length == 0 ? -1 : response.body().length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(response.body());
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the exchange is still closed, without a response.
      Thread.currentThread().interrupt();
    }
  }

  /** {@code LocalSqs [PORT]}: SQS on the port (9324 by default) and S3 on the next one, until stopped. */
  public static void main(String[] args) throws Exception {
    // Default 9324; S3 takes the next port, and a non-numeric argument throws
    // NumberFormatException.
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9324;
    start(port, port + 1);
    System.out.println("SQS listening on http://127.0.0.1:" + port + ", S3 on http://127.0.0.1:" + (port + 1));
  }
}
