/*
 * Passes DynamoDB calls on to the local server and answers Streams calls from records it keeps in
 * memory; unlike DynamoDB Streams, records never expire, each stream keeps one shard that never
 * splits, iterators never expire, and the Authorization header is never checked.
 */
package local.dynamodb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Amazon DynamoDB Streams, in front of a local DynamoDB server (dynalite, which has no Streams API).
 *
 * <p>Listens with HTTPS on 127.0.0.1 (a self-signed certificate made with the JDK's keytool at start). Table and item
 * calls ({@code DynamoDB_20120810.*}) are passed on to the DynamoDB server; for a table whose StreamSpecification is
 * enabled it records each item change (old and new image read around the write) as a stream record, and serves
 * {@code DynamoDBStreams_20120810.ListStreams, DescribeStream, GetShardIterator, GetRecords} from those records: one
 * shard per stream, sequence numbers in write order, closed when the stream is disabled or the table deleted.
 */
public final class StreamsServer implements AutoCloseable {

  private static final String DDB = "DynamoDB_20120810.";
  private static final String STREAMS = "DynamoDBStreams_20120810.";
  private static final String REGION = "us-east-1";
  private static final String ACCOUNT = "000000000000";
  private static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

  private final ObjectMapper json = new ObjectMapper();
  private final HttpClient client = HttpClient.newHttpClient();
  private final String backend;
  private final HttpsServer server;
  private final Map<String, StreamState> streams = new LinkedHashMap<>();
  private final Map<String, StreamState> latestByTable = new LinkedHashMap<>();
  private final Map<String, JsonNode> keySchemas = new LinkedHashMap<>();
  private long sequence;

  private static final class StreamState {
    String arn;
    String label;
    String table;
    String viewType;
    String shardId;
    JsonNode keySchema;
    long created;
    boolean enabled = true;
    String endingSequence;
    final List<ObjectNode> records = new ArrayList<>();
  }

  private StreamsServer(int port, String backend) throws Exception {
    this.backend = backend.endsWith("/") ? backend : backend + "/";
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts the server; port 0 takes a free port. */
  public static StreamsServer start(int port, String backend) throws Exception {
    return new StreamsServer(port, backend);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** {@code StreamsServer [PORT [DYNAMODB_URL]]}: defaults 8001 and http://127.0.0.1:4567. */
  public static void main(String[] args) throws Exception {
    StreamsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8001,
                                 args.length > 1 ? args[1] : "http://127.0.0.1:4567");
    System.out.println("DynamoDB Streams stand-in listening at https://127.0.0.1:" + server.port());
  }

  private static SSLContext sslContext() throws Exception {
    Path dir = Files.createTempDirectory("streams-server");
    Path store = dir.resolve("server.p12");
    char[] password = "changeit".toCharArray();
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                                         "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048",
                                         "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                                         "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.toString(),
                                         "-storepass", "changeit", "-keypass", "changeit")
        .redirectErrorStream(true).start();
    String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed: " + out);
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store)) {
      keyStore.load(in, password);
    }
    Files.delete(store);
    Files.delete(dir);
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  // ------------------------------------------------------------------ HTTP

  private static final class Reply {
    final int status;
    final byte[] body;
    final String requestId;

    Reply(int status, byte[] body, String requestId) {
      this.status = status;
      this.body = body;
      this.requestId = requestId;
    }
  }

  private static final class ServiceError extends Exception {
    final String type;

    ServiceError(String type, String message) {
      super(message);
      this.type = type;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
      synchronized (this) {
        // The Streams actions read only in-memory state and do not check request signatures, while
        // AWS rejects unsigned or wrongly signed calls.
        if (target.startsWith(STREAMS)) {
          reply = streams(target.substring(STREAMS.length()), json.readTree(body));
        } else {
          reply = dynamodb(target, body, exchange);
        }
      }
    } catch (ServiceError e) {
      reply = error(e.type, e.getMessage());
    } catch (Exception e) {
      reply = error("InternalServerError", String.valueOf(e));
    }
    CRC32 crc = new CRC32();
    crc.update(reply.body);
    exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
    exchange.getResponseHeaders().set("x-amzn-RequestId", reply.requestId);
    exchange.getResponseHeaders().set("x-amz-crc32", Long.toString(crc.getValue()));
    exchange.sendResponseHeaders(reply.status, reply.body.length);
    exchange.getResponseBody().write(reply.body);
    exchange.close();
  }

  private Reply ok(JsonNode body) throws IOException {
    return new Reply(200, json.writeValueAsBytes(body), UUID.randomUUID().toString());
  }

  private Reply error(String type, String message) {
    ObjectNode node = json.createObjectNode();
    node.put("__type", "com.amazonaws.dynamodb.v20120810#" + type);
    node.put("message", message);
    return new Reply(400, node.toString().getBytes(StandardCharsets.UTF_8), UUID.randomUUID().toString());
  }

  private HttpResponse<byte[]> forward(String target, byte[] body, HttpExchange exchange) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(backend))
        .POST(HttpRequest.BodyPublishers.ofByteArray(body))
        .header("Content-Type", "application/x-amz-json-1.0")
        .header("X-Amz-Target", target);
    for (String header : new String[] {"Authorization", "X-Amz-Date", "X-Amz-Security-Token"}) {
      String value = exchange == null ? null : exchange.getRequestHeaders().getFirst(header);
      if (value != null) {
        request.header(header, value);
      }
    }
    // The fixed Authorization and X-Amz-Date headers are added only when the client sent no
    // Authorization header, so unsigned calls still reach the local server.
    if (exchange == null || exchange.getRequestHeaders().getFirst("Authorization") == null) {
      request.header("Authorization", "AWS4-HMAC-SHA256 Credential=local/20200101/" + REGION
          + "/dynamodb/aws4_request, SignedHeaders=host, Signature=0");
      request.header("X-Amz-Date", "20200101T000000Z");
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private JsonNode call(String action, JsonNode body) throws Exception {
    HttpResponse<byte[]> response = forward(DDB + action, json.writeValueAsBytes(body), null);
    if (response.statusCode() != 200) {
      throw new IllegalStateException(action + ": " + new String(response.body(), StandardCharsets.UTF_8));
    }
    return json.readTree(response.body());
  }

  // ------------------------------------------------------------------ DynamoDB, passed on

  private Reply dynamodb(String target, byte[] body, HttpExchange exchange) throws Exception {
    String action = target.startsWith(DDB) ? target.substring(DDB.length()) : target;
    ObjectNode request = body.length == 0 ? json.createObjectNode() : (ObjectNode) json.readTree(body);
    String table = request.path("TableName").asText(null);
    JsonNode streamSpecification = request.remove("StreamSpecification");
    if (action.equals("UpdateTable") && streamSpecification != null && request.size() == 1) {
      // only the stream changes: the DynamoDB server needs no call but the description
      JsonNode described = call("DescribeTable", request);
      changeStream(table, streamSpecification, keySchemas.get(table));
      ObjectNode answer = json.createObjectNode();
      answer.set("TableDescription", withStream(described.path("Table").deepCopy()));
      return ok(answer);
    }
    List<ObjectNode> keys = writtenKeys(action, request);
    List<JsonNode> before = new ArrayList<>();
    for (ObjectNode key : keys) {
      before.add(image(key));
    }
    HttpResponse<byte[]> response = forward(target, json.writeValueAsBytes(request), exchange);
    String requestId = response.headers().firstValue("x-amzn-RequestId").orElse(UUID.randomUUID().toString());
    if (response.statusCode() != 200) {
      return new Reply(response.statusCode(), response.body(), requestId);
    }
    JsonNode answer = json.readTree(response.body());
    switch (action) {
      case "CreateTable":
        keySchemas.put(table, request.path("KeySchema"));
        changeStream(table, streamSpecification, request.path("KeySchema"));
        withStream((ObjectNode) answer.path("TableDescription"));
        break;
      case "UpdateTable":
        changeStream(table, streamSpecification, keySchemas.get(table));
        withStream((ObjectNode) answer.path("TableDescription"));
        break;
      case "DescribeTable":
        withStream((ObjectNode) answer.path("Table"));
        break;
      case "DeleteTable":
        StreamState deleted = latestByTable.remove(table);
        if (deleted != null) {
          close(deleted);
        }
        keySchemas.remove(table);
        break;
      default:
        for (int i = 0; i < keys.size(); i++) {
          record(keys.get(i), before.get(i), image(keys.get(i)));
        }
    }
    return new Reply(200, json.writeValueAsBytes(answer), requestId);
  }

  /** The keys (with their table) that a write touches, for tables with an enabled stream. */
  private List<ObjectNode> writtenKeys(String action, JsonNode request) throws Exception {
    List<ObjectNode> keys = new ArrayList<>();
    switch (action) {
      case "PutItem":
        addKey(keys, request.path("TableName").asText(), request.path("Item"));
        break;
      case "UpdateItem":
      case "DeleteItem":
        addKey(keys, request.path("TableName").asText(), request.path("Key"));
        break;
      case "BatchWriteItem":
        Iterator<Map.Entry<String, JsonNode>> tables = request.path("RequestItems").fields();
        while (tables.hasNext()) {
          Map.Entry<String, JsonNode> entry = tables.next();
          for (JsonNode write : entry.getValue()) {
            addKey(keys, entry.getKey(), write.has("PutRequest") ? write.path("PutRequest").path("Item")
                : write.path("DeleteRequest").path("Key"));
          }
        }
        break;
      // Any other action, such as TransactWriteItems, touches no key here and so adds no stream
      // record; DynamoDB Streams also records item changes made inside transactions.
      default:
    }
    return keys;
  }

  private void addKey(List<ObjectNode> keys, String table, JsonNode item) throws Exception {
    StreamState stream = latestByTable.get(table);
    if (stream == null || !stream.enabled) {
      return;
    }
    ObjectNode key = json.createObjectNode();
    for (JsonNode element : stream.keySchema) {
      String name = element.path("AttributeName").asText();
      if (item.has(name)) {
        key.set(name, item.get(name));
      }
    }
    ObjectNode entry = json.createObjectNode();
    entry.put("TableName", table);
    entry.set("Key", key);
    keys.add(entry);
  }

  /**
   * The old and new images come from separate consistent GetItem calls before and after the
   * forwarded write, so a write sent straight to the local server between those calls is not seen.
   */
  private JsonNode image(ObjectNode key) throws Exception {
    ObjectNode get = key.deepCopy();
    get.put("ConsistentRead", true);
    try {
      return call("GetItem", get).get("Item");
    } catch (IllegalStateException e) {
      return null;
    }
  }

  private void record(ObjectNode key, JsonNode oldImage, JsonNode newImage) {
    StreamState stream = latestByTable.get(key.path("TableName").asText());
    if (stream == null || !stream.enabled || (oldImage == null && newImage == null)) {
      return;
    }
    String event = oldImage == null ? "INSERT" : newImage == null ? "REMOVE" : "MODIFY";
    ObjectNode dynamodb = json.createObjectNode();
    dynamodb.put("ApproximateCreationDateTime", System.currentTimeMillis() / 1000);
    dynamodb.set("Keys", key.get("Key"));
    if (newImage != null && (stream.viewType.equals("NEW_IMAGE") || stream.viewType.equals("NEW_AND_OLD_IMAGES"))) {
      dynamodb.set("NewImage", newImage);
    }
    if (oldImage != null && (stream.viewType.equals("OLD_IMAGE") || stream.viewType.equals("NEW_AND_OLD_IMAGES"))) {
      dynamodb.set("OldImage", oldImage);
    }
    // One counter numbers the records of every stream. The zero padding to 21 digits keeps string
    // order the same as numeric order, which the compareTo in getShardIterator depends on: for
    // example, "…09" sorts before "…10".
    dynamodb.put("SequenceNumber", String.format("%021d", ++sequence));
    dynamodb.put("SizeBytes", dynamodb.toString().length());
    dynamodb.put("StreamViewType", stream.viewType);
    ObjectNode record = json.createObjectNode();
    record.put("eventID", UUID.randomUUID().toString().replace("-", ""));
    record.put("eventName", event);
    record.put("eventVersion", "1.1");
    record.put("eventSource", "aws:dynamodb");
    record.put("awsRegion", REGION);
    record.set("dynamodb", dynamodb);
    stream.records.add(record);
  }

  private void changeStream(String table, JsonNode specification, JsonNode keySchema) {
    if (specification == null) {
      return;
    }
    StreamState current = latestByTable.get(table);
    boolean enable = specification.path("StreamEnabled").asBoolean(false);
    if (!enable) {
      if (current != null) {
        close(current);
      }
      return;
    }
    // Enabling a stream on a table that already has an enabled stream does nothing here; DynamoDB
    // answers that request with a ValidationException.
    if (current != null && current.enabled) {
      return;
    }
    StreamState stream = new StreamState();
    stream.created = System.currentTimeMillis();
    stream.label = LocalDateTime.now(ZoneOffset.UTC).format(LABEL);
    stream.table = table;
    stream.arn = "arn:aws:dynamodb:" + REGION + ":" + ACCOUNT + ":table/" + table + "/stream/" + stream.label;
    stream.viewType = specification.path("StreamViewType").asText("NEW_AND_OLD_IMAGES");
    stream.shardId = String.format("shardId-%020d-%08x", stream.created, stream.arn.hashCode());
    stream.keySchema = keySchema == null ? json.createArrayNode() : keySchema;
    streams.put(stream.arn, stream);
    latestByTable.put(table, stream);
  }

  private void close(StreamState stream) {
    stream.enabled = false;
    stream.endingSequence = String.format("%021d", sequence);
  }

  private ObjectNode withStream(ObjectNode table) {
    StreamState stream = latestByTable.get(table.path("TableName").asText());
    if (stream != null) {
      ObjectNode specification = table.putObject("StreamSpecification");
      specification.put("StreamEnabled", stream.enabled);
      if (stream.enabled) {
        specification.put("StreamViewType", stream.viewType);
      }
      table.put("LatestStreamLabel", stream.label);
      table.put("LatestStreamArn", stream.arn);
    }
    return table;
  }

  // ------------------------------------------------------------------ DynamoDB Streams

  private Reply streams(String action, JsonNode request) throws Exception {
    switch (action) {
      case "ListStreams":
        return ok(listStreams(request));
      case "DescribeStream":
        return ok(describeStream(request));
      case "GetShardIterator":
        return ok(getShardIterator(request));
      case "GetRecords":
        return ok(getRecords(request));
      default:
        throw new ServiceError("UnknownOperationException", "Unknown operation " + action);
    }
  }

  private StreamState stream(String arn) throws ServiceError {
    StreamState stream = arn == null ? null : streams.get(arn);
    if (stream == null) {
      throw new ServiceError("ResourceNotFoundException", "Requested resource not found: Stream: " + arn + " not found");
    }
    return stream;
  }

  private JsonNode listStreams(JsonNode request) {
    String table = request.path("TableName").asText(null);
    String start = request.path("ExclusiveStartStreamArn").asText(null);
    int limit = request.path("Limit").asInt(100);
    List<StreamState> matching = new ArrayList<>();
    for (StreamState stream : streams.values()) {
      if (table == null || table.equals(stream.table)) {
        matching.add(stream);
      }
    }
    int from = 0;
    for (int i = 0; start != null && i < matching.size(); i++) {
      if (matching.get(i).arn.equals(start)) {
        from = i + 1;
      }
    }
    ObjectNode answer = json.createObjectNode();
    ArrayNode list = answer.putArray("Streams");
    int to = Math.min(matching.size(), from + limit);
    for (StreamState stream : matching.subList(from, to)) {
      ObjectNode node = list.addObject();
      node.put("StreamArn", stream.arn);
      node.put("TableName", stream.table);
      node.put("StreamLabel", stream.label);
    }
    if (to < matching.size()) {
      answer.put("LastEvaluatedStreamArn", matching.get(to - 1).arn);
    }
    return answer;
  }

  private JsonNode describeStream(JsonNode request) throws ServiceError {
    StreamState stream = stream(request.path("StreamArn").asText(null));
    ObjectNode answer = json.createObjectNode();
    ObjectNode description = answer.putObject("StreamDescription");
    description.put("StreamArn", stream.arn);
    description.put("StreamLabel", stream.label);
    // The status switches straight to ENABLED or DISABLED, whereas DynamoDB Streams first reports
    // ENABLING or DISABLING.
    description.put("StreamStatus", stream.enabled ? "ENABLED" : "DISABLED");
    description.put("StreamViewType", stream.viewType);
    description.put("CreationRequestDateTime", stream.created / 1000.0);
    description.put("TableName", stream.table);
    description.set("KeySchema", stream.keySchema);
    ObjectNode shard = description.putArray("Shards").addObject();
    shard.put("ShardId", stream.shardId);
    ObjectNode range = shard.putObject("SequenceNumberRange");
    range.put("StartingSequenceNumber", stream.records.isEmpty() ? String.format("%021d", sequence + 1)
        : stream.records.get(0).path("dynamodb").path("SequenceNumber").asText());
    if (stream.endingSequence != null) {
      range.put("EndingSequenceNumber", stream.endingSequence);
    }
    return answer;
  }

  private JsonNode getShardIterator(JsonNode request) throws ServiceError {
    StreamState stream = stream(request.path("StreamArn").asText(null));
    if (!stream.shardId.equals(request.path("ShardId").asText())) {
      throw new ServiceError("ResourceNotFoundException",
                             "Requested resource not found: Shard: " + request.path("ShardId").asText() + " not found");
    }
    String type = request.path("ShardIteratorType").asText();
    int position;
    switch (type) {
      case "TRIM_HORIZON":
        position = 0;
        break;
      case "LATEST":
        position = stream.records.size();
        break;
      case "AT_SEQUENCE_NUMBER":
      case "AFTER_SEQUENCE_NUMBER":
        String number = request.path("SequenceNumber").asText(null);
        if (number == null) {
          throw new ServiceError("ValidationException", "SequenceNumber is required for " + type);
        }
        position = stream.records.size();
        for (int i = 0; i < stream.records.size(); i++) {
          if (stream.records.get(i).path("dynamodb").path("SequenceNumber").asText().compareTo(number) >= 0) {
            position = i;
            break;
          }
        }
        if (type.equals("AFTER_SEQUENCE_NUMBER") && position < stream.records.size()
            && stream.records.get(position).path("dynamodb").path("SequenceNumber").asText().equals(number)) {
          position++;
        }
        break;
      default:
        throw new ServiceError("ValidationException", "1 validation error detected: Value '" + type
            + "' at 'shardIteratorType' failed to satisfy constraint: Member must satisfy enum value set: "
            + "[AFTER_SEQUENCE_NUMBER, LATEST, AT_SEQUENCE_NUMBER, TRIM_HORIZON]");
    }
    ObjectNode answer = json.createObjectNode();
    answer.put("ShardIterator", iterator(stream, position));
    return answer;
  }

  private static String iterator(StreamState stream, int position) {
    return stream.arn + "|" + stream.shardId + "|" + position;
  }

  private JsonNode getRecords(JsonNode request) throws ServiceError {
    String iterator = request.path("ShardIterator").asText("");
    String[] parts = iterator.split("\\|");
    if (parts.length != 3 || !parts[2].matches("\\d+")) {
      throw new ServiceError("ValidationException", "Invalid ShardIterator");
    }
    StreamState stream = stream(parts[0]);
    int position = Integer.parseInt(parts[2]);
    // Limit is not range-checked, so 0 gives an empty page and values above 1000 are accepted;
    // DynamoDB Streams only allows 1 to 1000.
    int limit = request.path("Limit").asInt(1000);
    int to = Math.min(stream.records.size(), position + limit);
    ObjectNode answer = json.createObjectNode();
    ArrayNode records = answer.putArray("Records");
    for (int i = position; i < to; i++) {
      records.add(stream.records.get(i));
    }
    // The next iterator is left out only after a disabled stream has been read to its end, which
    // is how a client learns the shard is closed.
    if (stream.enabled || to < stream.records.size()) {
      answer.put("NextShardIterator", iterator(stream, to));
    }
    return answer;
  }
}
