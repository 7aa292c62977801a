package amf.apicontract.internal;

import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import amf.apicontract.client.platform.model.domain.EndPoint;
import amf.apicontract.client.platform.model.domain.Message;
import amf.apicontract.client.platform.model.domain.Operation;
import amf.apicontract.client.platform.model.domain.Parameter;
import amf.apicontract.client.platform.model.domain.Payload;
import amf.apicontract.client.platform.model.domain.Request;
import amf.apicontract.client.platform.model.domain.Response;
import amf.apicontract.client.platform.model.domain.Server;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;
import amf.apicontract.client.platform.model.domain.bindings.ChannelBinding;
import amf.apicontract.client.platform.model.domain.bindings.ChannelBindings;
import amf.apicontract.client.platform.model.domain.bindings.MessageBinding;
import amf.apicontract.client.platform.model.domain.bindings.MessageBindings;
import amf.apicontract.client.platform.model.domain.bindings.OperationBinding;
import amf.apicontract.client.platform.model.domain.bindings.OperationBindings;
import amf.apicontract.client.platform.model.domain.bindings.ServerBinding;
import amf.apicontract.client.platform.model.domain.bindings.ServerBindings;
import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQChannelBinding;
import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQMessageBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaChannelBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaMessageBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaOperationBinding;
import amf.apicontract.client.platform.model.domain.bindings.kafka.KafkaServerBinding;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationBinding030;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationDestination;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceOperationQueue;
import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceServerBinding;
import amf.core.client.platform.AMFParseResult;
import amf.core.client.platform.model.StrField;
import amf.core.client.platform.model.document.Document;
import amf.core.client.platform.model.domain.Shape;
import amf.core.client.platform.resource.ResourceLoader;
import amf.core.client.platform.validation.AMFValidationResult;
import amf.core.internal.remote.Spec;
import amf.shapes.client.platform.model.domain.AnyShape;
import amf.shapes.client.platform.model.domain.ScalarShape;

/**
 * Stand-in for the model library's AsyncAPI 2.x parser: reads a YAML or JSON spec through a resource loader, resolves
 * its local and file references, and builds the API model (channels, operations, messages, servers and the Kafka,
 * Anypoint MQ and Solace bindings).
 */
public final class AsyncApi2Parser {

  private final List<ResourceLoader> loaders;
  private final List<AMFValidationResult> findings = new ArrayList<>();
  private final Map<String, Object> documents = new HashMap<>();
  private String defaultContentType;

  public AsyncApi2Parser(List<ResourceLoader> loaders) {
    this.loaders = loaders;
  }

  public AMFParseResult parse(String location) {
    Object root = load(location);
    if (!(root instanceof Map)) {
      finding(root == null ? "Cannot read the spec" : "The spec is not a map", location);
      return new AMFParseResult(new Document(location, null), Spec.ASYNC20, findings);
    }
    Map<String, Object> api = map(resolve(root, location, root, new ArrayDeque<>()));
    String version = api.get("asyncapi") == null ? null : String.valueOf(api.get("asyncapi"));
    if (version == null || !version.startsWith("2.")) {
      finding("Not an AsyncAPI 2.x spec: 'asyncapi' is " + version, location);
    }
    if (!(api.get("channels") instanceof Map)) {
      finding("Property 'channels' is required", location);
    }
    defaultContentType = (String) api.get("defaultContentType");
    Map<String, Server> servers = new LinkedHashMap<>();
    map(api.get("servers")).forEach((name, server) -> servers.put(name, server(name, map(server))));
    List<EndPoint> endPoints = new ArrayList<>();
    map(api.get("channels")).forEach((path, channel) -> endPoints.add(channel(path, map(channel), servers)));
    List<StrField> contentTypes = new ArrayList<>();
    if (defaultContentType != null) {
      contentTypes.add(new StrField(defaultContentType));
    }
    String title = (String) map(api.get("info")).get("title");
    AsyncApi model = new AsyncApi(title, endPoints, new ArrayList<>(servers.values()), contentTypes);
    return new AMFParseResult(new Document(location, model), Spec.ASYNC20, findings);
  }

  // ---------------------------------------------------------------- documents and references

  private void finding(String message, String location) {
    findings.add(new AMFValidationResult(message, location));
  }

  private Object load(String location) {
    if (documents.containsKey(location)) {
      return documents.get(location);
    }
    Object document = null;
    Optional<ResourceLoader> loader = loaders.stream().filter(l -> l.accepts(location)).findFirst();
    if (loader.isEmpty()) {
      finding("No resource loader accepts " + location, location);
    } else {
      try {
        String text = loader.get().fetch(location).get().stream();
        document = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
      } catch (Exception e) {
        finding("Cannot read " + location + ": " + e.getMessage(), location);
      }
    }
    documents.put(location, document);
    return document;
  }

  /** A copy of the node with every {@code $ref} replaced by what it points at; a reference cycle ends in {}. */
  private Object resolve(Object node, String location, Object root, Deque<String> path) {
    if (node instanceof Map && ((Map<?, ?>) node).get("$ref") instanceof String) {
      String ref = (String) ((Map<?, ?>) node).get("$ref");
      int hash = ref.indexOf('#');
      String file = hash < 0 ? ref : ref.substring(0, hash);
      String pointer = hash < 0 ? "" : ref.substring(hash + 1);
      String targetLocation = file.isEmpty() ? location : relative(location, file);
      Object targetRoot = file.isEmpty() ? root : load(targetLocation);
      String key = targetLocation + "#" + pointer;
      Object target = pointer(targetRoot, pointer);
      if (target == null) {
        finding("Unresolved reference '" + ref + "'", location);
        return new LinkedHashMap<>();
      }
      if (path.contains(key)) {
        return new LinkedHashMap<>();
      }
      path.push(key);
      Object resolved = resolve(target, targetLocation, targetRoot, path);
      path.pop();
      return resolved;
    }
    if (node instanceof Map) {
      Map<String, Object> copy = new LinkedHashMap<>();
      ((Map<?, ?>) node).forEach((k, v) -> copy.put(String.valueOf(k), resolve(v, location, root, path)));
      return copy;
    }
    if (node instanceof List) {
      List<Object> copy = new ArrayList<>();
      ((List<?>) node).forEach(v -> copy.add(resolve(v, location, root, path)));
      return copy;
    }
    return node;
  }

  private static String relative(String base, String file) {
    if (file.startsWith("/") || file.contains("://") || file.startsWith("resource::")) {
      return file;
    }
    int slash = base.lastIndexOf('/');
    return slash < 0 ? Paths.get(file).normalize().toString()
        : Paths.get(base.substring(0, slash)).resolve(file).normalize().toString();
  }

  private static Object pointer(Object root, String pointer) {
    Object node = root;
    for (String step : pointer.split("/")) {
      if (step.isEmpty()) {
        continue;
      }
      step = step.replace("~1", "/").replace("~0", "~");
      if (node instanceof Map) {
        node = ((Map<?, ?>) node).get(step);
      } else if (node instanceof List && step.matches("\\d+") && Integer.parseInt(step) < ((List<?>) node).size()) {
        node = ((List<?>) node).get(Integer.parseInt(step));
      } else {
        return null;
      }
    }
    return node;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> map(Object node) {
    return node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
  }

  private static List<Object> list(Object node) {
    return node instanceof List ? new ArrayList<>((List<?>) node) : new ArrayList<>();
  }

  private static String text(Map<String, Object> node, String key, String fallback) {
    Object value = node.get(key);
    return value == null ? fallback : String.valueOf(value);
  }

  // ---------------------------------------------------------------- model

  private Server server(String name, Map<String, Object> server) {
    List<ServerBinding> bindings = new ArrayList<>();
    // Only the kafka and solace keys are read here, and the channel, operation and message methods
    // below likewise read only their listed protocols; bindings of any other protocol are dropped
    // without a finding. The library instead parses bindings of further protocols, such as MQTT,
    // AMQP, HTTP and WebSockets, into binding classes of their own.
    Map<String, Object> given = map(server.get("bindings"));
    if (given.containsKey("kafka")) {
      Map<String, Object> kafka = map(given.get("kafka"));
      bindings.add(new KafkaServerBinding(text(kafka, "bindingVersion", "latest"), text(kafka, "schemaRegistryUrl", null),
                                          text(kafka, "schemaRegistryVendor", null)));
    }
    if (given.containsKey("solace")) {
      Map<String, Object> solace = map(given.get("solace"));
      bindings.add(new SolaceServerBinding(text(solace, "bindingVersion", "latest"), text(solace, "msgVpn", null)));
    }
    return new Server(name, text(server, "url", null), text(server, "protocol", null), new ServerBindings(bindings));
  }

  private EndPoint channel(String path, Map<String, Object> channel, Map<String, Server> servers) {
    List<Parameter> parameters = new ArrayList<>();
    map(channel.get("parameters")).forEach((name, p) -> parameters.add(new Parameter(name, shape(map(p).get("schema"), false))));
    List<Server> channelServers = new ArrayList<>();
    for (Object name : list(channel.get("servers"))) {
      if (servers.containsKey(String.valueOf(name))) {
        channelServers.add(servers.get(String.valueOf(name)));
      } else {
        finding("Channel '" + path + "' names an unknown server '" + name + "'", path);
      }
    }
    List<ChannelBinding> bindings = new ArrayList<>();
    Map<String, Object> given = map(channel.get("bindings"));
    if (given.containsKey("kafka")) {
      Map<String, Object> kafka = map(given.get("kafka"));
      bindings.add(new KafkaChannelBinding(text(kafka, "bindingVersion", "latest"), text(kafka, "topic", null)));
    }
    if (given.containsKey("anypointmq")) {
      Map<String, Object> amq = map(given.get("anypointmq"));
      bindings.add(new AnypointMQChannelBinding(text(amq, "bindingVersion", "latest"), text(amq, "destination", path),
                                                text(amq, "destinationType", "queue")));
    }
    List<Operation> operations = new ArrayList<>();
    for (String method : List.of("publish", "subscribe")) {
      if (channel.get(method) instanceof Map) {
        operations.add(operation(method, map(channel.get(method))));
      }
    }
    return new EndPoint(path, operations, parameters, channelServers, new ChannelBindings(bindings));
  }

  private Operation operation(String method, Map<String, Object> operation) {
    List<OperationBinding> bindings = new ArrayList<>();
    Map<String, Object> given = map(operation.get("bindings"));
    if (given.containsKey("kafka")) {
      Map<String, Object> kafka = map(given.get("kafka"));
      bindings.add(new KafkaOperationBinding(text(kafka, "bindingVersion", "latest"), text(kafka, "groupId", null),
                                             text(kafka, "clientId", null)));
    }
    if (given.containsKey("solace")) {
      Map<String, Object> solace = map(given.get("solace"));
      List<SolaceOperationDestination> destinations = new ArrayList<>();
      for (Object d : list(solace.get("destinations"))) {
        Map<String, Object> destination = map(d);
        Map<String, Object> queue = map(destination.get("queue"));
        List<StrField> topics = new ArrayList<>();
        list(queue.get("topicSubscriptions")).forEach(t -> topics.add(new StrField(String.valueOf(t))));
        destinations.add(new SolaceOperationDestination(text(destination, "destinationType", "queue"),
                                                        text(destination, "deliveryMode", "persistent"),
                                                        new SolaceOperationQueue(text(queue, "name", null), topics)));
      }
      bindings.add(new SolaceOperationBinding030(text(solace, "bindingVersion", "latest"), destinations));
    }
    Map<String, Object> message = map(operation.get("message"));
    List<Object> messages = message.get("oneOf") instanceof List ? list(message.get("oneOf")) : List.of(message);
    List<Request> requests = new ArrayList<>();
    List<Response> responses = new ArrayList<>();
    if (operation.containsKey("message")) {
      for (Object m : messages) {
        Message built = message(map(m), method.equals("publish"));
        if (built instanceof Request) {
          requests.add((Request) built);
        } else {
          responses.add((Response) built);
        }
      }
    }
    return new Operation(method, text(operation, "operationId", null), requests, responses,
                         new OperationBindings(bindings));
  }

  private Message message(Map<String, Object> message, boolean request) {
    String schemaFormat = text(message, "schemaFormat", "");
    Shape schema = shape(message.get("payload"), schemaFormat.contains("avro"));
    List<Payload> payloads = List.of(new Payload(text(message, "contentType", defaultContentType), schema));
    List<MessageBinding> bindings = new ArrayList<>();
    Map<String, Object> given = map(message.get("bindings"));
    if (given.containsKey("kafka")) {
      Map<String, Object> kafka = map(given.get("kafka"));
      bindings.add(new KafkaMessageBinding(text(kafka, "bindingVersion", "latest"), shape(kafka.get("key"), false)));
    }
    if (given.containsKey("anypointmq")) {
      Map<String, Object> amq = map(given.get("anypointmq"));
      bindings.add(new AnypointMQMessageBinding(text(amq, "bindingVersion", "latest"), shape(amq.get("headers"), false)));
    }
    String name = text(message, "name", text(message, "messageId", null));
    return request ? new Request(name, payloads, new MessageBindings(bindings))
        : new Response(name, payloads, new MessageBindings(bindings));
  }

  /** A scalar shape for a schema of type string, number, integer or boolean, else an any shape. */
  private static Shape shape(Object schema, boolean avro) {
    Map<String, Object> given = map(schema);
    Object type = given.get("type");
    if (!avro && type instanceof String && List.of("string", "number", "integer", "boolean").contains(type)) {
      return new ScalarShape(given);
    }
    // Object, array and composed schemas all end up as a plain AnyShape that wraps the raw map.
    // The library builds specific shape classes for these, such as NodeShape for objects and
    // ArrayShape for arrays.
    return new AnyShape(given, avro);
  }
}
