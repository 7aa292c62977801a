/*
 * An in-memory imitation of the Dynamics 365 Web API and its token endpoint; records and changes
 * live only in this process, the credentials are fixed, and one dispatcher serves both plain
 * requests and each request inside a $batch.
 */
package dynamics.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.deserializer.batch.BatchOptions;
import org.apache.olingo.server.api.deserializer.batch.BatchRequestPart;
import org.apache.olingo.server.api.deserializer.batch.ODataResponsePart;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Microsoft Dynamics 365 Web API (OData v4) on 127.0.0.1, with a small in-memory model (accounts,
 * contacts): $metadata, EntityDefinitions, CRUD with the OData-EntityId header, $filter/$select/$orderby/$top, server
 * paging, change tracking with deleted rows, $batch changesets, two actions (and three more declared for DataSense
 * only) and the token endpoint of the password and client credentials grants. Olingo's server library writes $metadata and reads and writes $batch.
 */
public final class DynamicsServer implements AutoCloseable {

  /** A bearer token the server always accepts (the one the runner hands to the OAuth providers). */
  public static final String TOKEN = "test-token";
  public static final String USERNAME = "user@example.com";
  public static final String PASSWORD = "secret";
  public static final String CLIENT_ID = "client-id";
  public static final String CLIENT_SECRET = "client-secret";
  static final String API = "/api/data/v9.2/";
  private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
  private static final Pattern KEYED = Pattern.compile("(\\w+)(?:\\(([^)]*)\\))?(?:/(.+))?");
  private static final Pattern DEFINITION = Pattern.compile("EntityDefinitions\\(LogicalName='([^']*)'\\)(/Attributes)?");

  private final HttpServer http;
  private final ObjectMapper json = new ObjectMapper();
  private final OData odata = OData.newInstance();
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final Model model = new Model();
  /** Records by entity set and id, and the change log (version, set, id, deleted) that delta links read. */
  private final Map<String, Map<String, Map<String, Object>>> records = new LinkedHashMap<>();
  private final List<Object[]> changes = new ArrayList<>();

  private DynamicsServer(int port) throws IOException {
    // This fixed token stays valid until close, and no token issued later ever expires, unlike the
    // real identity service, whose access tokens lapse.
    tokens.add(TOKEN);
    for (Model.Entity entity : model.entities.values()) {
      records.put(entity.set, new LinkedHashMap<>());
    }
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(Executors.newFixedThreadPool(4));
    http.start();
  }

  public static DynamicsServer start(int port) throws IOException {
    return new DynamicsServer(port);
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String url() {
    return "http://127.0.0.1:" + port();
  }

  @Override
  public void close() {
    http.stop(0);
    ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
  }

  /** Argument: the port, by default 8090. */
  public static void main(String[] args) throws IOException {
    DynamicsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    System.out.println("Dynamics 365 stand-in on " + server.url() + API + " (token endpoint " + server.url() + "/oauth2/token)");
  }

  /** A reply: status, headers, body. */
  record Reply(int status, Map<String, String> headers, byte[] body) {
  }

  private void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      String path = exchange.getRequestURI().getRawPath();
      byte[] body = exchange.getRequestBody().readAllBytes();
      Map<String, String> headers = new HashMap<>();
      exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), String.join(",", values)));
      if (path.equals("/oauth2/token") && exchange.getRequestMethod().equals("POST")) {
        reply = token(new String(body, StandardCharsets.UTF_8));
      } else if (!path.startsWith(API)) {
        reply = error(404, "No such resource " + path);
      } else if (!tokens.contains(String.valueOf(headers.get("authorization")).replaceFirst("^Bearer ", ""))) {
        // Only membership in the token set is checked; the real service validates a signed token's
        // issuer, audience and expiry.
        reply = error(401, "The bearer token is missing or not valid");
      } else if (path.equals(API + "$batch")) {
        reply = batch(headers.get("content-type"), headers.getOrDefault("prefer", ""), body);
      } else {
        synchronized (records) {
          reply = dispatch(exchange.getRequestMethod(), path.substring(API.length()), exchange.getRequestURI().getRawQuery(),
                           headers, body);
        }
      }
    } catch (Exception | LinkageError e) {
      reply = error(500, String.valueOf(e));
    }
    reply.headers().forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
    exchange.getResponseHeaders().add("OData-Version", "4.0");
    exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply.body());
    }
  }

  // ---------------------------------------------------------------- token endpoint

  private Reply token(String form) throws IOException {
    Map<String, String> params = params(form);
    String grant = params.get("grant_type");
    boolean granted = "password".equals(grant) && USERNAME.equals(params.get("username")) && PASSWORD.equals(params.get("password"))
        || "client_credentials".equals(grant) && CLIENT_ID.equals(params.get("client_id"))
            && CLIENT_SECRET.equals(params.get("client_secret"));
    if (!granted) {
      return jsonReply(400, Map.of("error", "invalid_grant", "error_description", "Invalid username or password"), Map.of());
    }
    String token = UUID.randomUUID().toString();
    tokens.add(token);
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("token_type", "Bearer");
    reply.put("expires_in", "3600");
    reply.put("resource", params.get("resource"));
    reply.put("access_token", token);
    return jsonReply(200, reply, Map.of());
  }

  // ---------------------------------------------------------------- requests

  Reply dispatch(String method, String rawPath, String rawQuery, Map<String, String> headers, byte[] body)
      throws IOException {
    String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    Map<String, String> query = params(rawQuery);
    if (path.equals("$metadata")) {
      return new Reply(200, Map.of("Content-Type", "application/xml"), model.metadata(odata));
    }
    if (path.equals("EntityDefinitions")) {
      // Only $select is applied to the definitions; $filter and the other query options are
      // ignored here, unlike the real EntityDefinitions set.
      List<Map<String, Object>> definitions = model.entities.values().stream().map(Model.Entity::definition)
          .map(definition -> select(definition, query.get("$select"))).collect(Collectors.toList());
      return jsonReply(200, Map.of("value", definitions), Map.of());
    }
    Matcher definition = DEFINITION.matcher(path);
    if (definition.matches()) {
      Model.Entity entity = model.entities.get(definition.group(1));
      if (entity == null) {
        return error(404, "Could not find an entity with the logical name " + definition.group(1));
      }
      return definition.group(2) == null ? jsonReply(200, select(entity.definition(), query.get("$select")), Map.of())
          : jsonReply(200, Map.of("value", entity.attributes), Map.of());
    }
    // One fixed UTC entry comes back whatever the query, where the real set lists every time zone.
    if (path.equals("timezonelocalizednames")) {
      return jsonReply(200, Map.of("value", List.of(Map.of("culture", 1033, "userinterfacename", "(GMT) Coordinated Universal Time"))),
                       Map.of());
    }
    if (path.equals("Greet") && method.equals("POST")) {
      Map<String, Object> parameters = read(body);
      return jsonReply(200, Map.of("@odata.context", url() + API + "$metadata#Edm.String", "value",
                                   "Hello, " + parameters.get("Name")), Map.of());
    }
    Matcher keyed = KEYED.matcher(path);
    Model.Entity entity = keyed.matches() ? model.bySet(keyed.group(1)) : null;
    if (entity == null) {
      return error(404, "Resource not found for the segment '" + path + "'");
    }
    if (keyed.group(2) == null) {
      if (method.equals("GET")) {
        return query(entity, rawQuery, query, headers.getOrDefault("prefer", ""));
      }
      if (method.equals("POST")) {
        // Prefer: return=representation is ignored, so a create always answers 204 with no body,
        // while the real service then answers 201 with the new record.
        return create(entity, read(body));
      }
      return error(405, "Method " + method + " not allowed on " + path);
    }
    String id;
    try {
      id = UUID.fromString(keyed.group(2).replace("'", "")).toString();
    } catch (IllegalArgumentException e) {
      return error(400, "Bad key " + keyed.group(2));
    }
    Map<String, Object> record = records.get(entity.set).get(id);
    // A PATCH on a missing id gives 404 here; the real service treats PATCH as an upsert and
    // creates the record unless If-Match forbids it.
    if (record == null) {
      return error(404, entity.logicalName + " With Id = " + id + " Does Not Exist");
    }
    String rest = keyed.group(3);
    if (rest == null && method.equals("GET")) {
      Map<String, Object> reply = new LinkedHashMap<>();
      reply.put("@odata.context", url() + API + "$metadata#" + entity.set + "/$entity");
      reply.putAll(select(record, query.get("$select")));
      return jsonReply(200, reply, Map.of());
    }
    if (rest == null && method.equals("PATCH")) {
      Reply invalid = write(entity, record, read(body));
      return invalid != null ? invalid : new Reply(204, Map.of("OData-EntityId", entityId(entity, id)), new byte[0]);
    }
    if (rest == null && method.equals("DELETE")) {
      records.get(entity.set).remove(id);
      changes.add(new Object[] {changes.size() + 1, entity.set, id, true});
      return new Reply(204, Map.of(), new byte[0]);
    }
    if (("Microsoft.Dynamics.CRM.Rename").equals(rest) && method.equals("POST") && entity.logicalName.equals("account")) {
      Reply invalid = write(entity, record, Map.of("name", read(body).get("NewName")));
      return invalid != null ? invalid : jsonReply(200, record, Map.of());
    }
    if (rest != null && rest.endsWith("/$ref") && method.equals("DELETE")) {
      String lookup = entity.navigations.get(rest.substring(0, rest.length() - "/$ref".length()));
      if (lookup == null) {
        return error(400, "No navigation property " + rest);
      }
      Reply invalid = write(entity, record, java.util.Collections.singletonMap(lookup, null));
      return invalid != null ? invalid : new Reply(204, Map.of(), new byte[0]);
    }
    return error(405, "Method " + method + " not allowed on " + path);
  }

  private Reply create(Model.Entity entity, Map<String, Object> values) throws IOException {
    String id = UUID.randomUUID().toString();
    Map<String, Object> record = new LinkedHashMap<>();
    record.put(entity.key, id);
    record.put("createdon", now());
    Reply invalid = write(entity, record, values);
    if (invalid != null) {
      return invalid;
    }
    records.get(entity.set).put(id, record);
    return new Reply(204, Map.of("OData-EntityId", entityId(entity, id)), new byte[0]);
  }

  /** Sets the given values (lookups through "nav@odata.bind"), stamps modifiedon and logs the change. */
  private Reply write(Model.Entity entity, Map<String, Object> record, Map<String, Object> values) {
    Map<String, Object> accepted = new LinkedHashMap<>();
    for (Map.Entry<String, Object> value : values.entrySet()) {
      String name = value.getKey();
      if (name.startsWith("@odata.")) {
        continue;
      }
      if (name.endsWith("@odata.bind")) {
        String lookup = entity.navigations.get(name.substring(0, name.indexOf('@')));
        Matcher target = KEYED.matcher(String.valueOf(value.getValue()).replaceFirst("^.*?/?(\\w+\\()", "$1"));
        if (lookup == null || !target.matches() || target.group(2) == null) {
          return error(400, "Invalid binding " + name);
        }
        // The bound id is stored without checking that the target record exists or that the named
        // set fits; the real service rejects a bind to a missing record.
        accepted.put(lookup, target.group(2));
      } else if (entity.properties.contains(name) && !name.equals(entity.key)) {
        accepted.put(name, value.getValue());
      } else {
        // The primary key falls here too, so a create that supplies its own id gets 400, whereas
        // the real service accepts a client-chosen key on create.
        return error(400, "An undeclared property '" + name + "' was found in the payload of " + entity.logicalName);
      }
    }
    record.putAll(accepted);
    record.put("modifiedon", now());
    changes.add(new Object[] {changes.size() + 1, entity.set, record.get(entity.key), false});
    return null;
  }

  private Reply query(Model.Entity entity, String rawQuery, Map<String, String> query, String prefer) throws IOException {
    List<Map<String, Object>> rows;
    String deltaLink = null;
    if (query.containsKey("$deltatoken")) {
      int since = Integer.parseInt(query.get("$deltatoken"));
      Map<String, Map<String, Object>> changed = new LinkedHashMap<>();
      for (Object[] change : changes.subList(Math.min(since, changes.size()), changes.size())) {
        if (!change[1].equals(entity.set)) {
          continue;
        }
        Map<String, Object> record = records.get(entity.set).get((String) change[2]);
        if (record == null) {
          Map<String, Object> deleted = new LinkedHashMap<>();
          deleted.put("@odata.context", url() + API + "$metadata#" + entity.set + "/$deletedEntity");
          deleted.put("id", change[2]);
          deleted.put("reason", "deleted");
          record = deleted;
        }
        changed.remove((String) change[2]);
        changed.put((String) change[2], record);
      }
      rows = new ArrayList<>(changed.values());
    } else {
      Predicate<Map<String, Object>> filter;
      try {
        filter = query.containsKey("$filter") ? new Filter(query.get("$filter")).parse() : row -> true;
      } catch (RuntimeException e) {
        return error(400, "Invalid $filter " + query.get("$filter") + ": " + e.getMessage());
      }
      rows = records.get(entity.set).values().stream().filter(filter).collect(Collectors.toList());
      if (query.containsKey("$orderby")) {
        rows.sort(order(query.get("$orderby")));
      }
      if (query.containsKey("$top")) {
        rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(query.get("$top"))));
      }
      String select = query.get("$select");
      rows = rows.stream().map(row -> select(row, select)).collect(Collectors.toList());
    }
    Matcher pageSize = Pattern.compile("odata\\.maxpagesize=(\\d+)").matcher(prefer);
    int size = pageSize.find() ? Integer.parseInt(pageSize.group(1)) : 5000;
    int skip = query.containsKey("$skiptoken") ? Integer.parseInt(query.get("$skiptoken")) : 0;
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("@odata.context", url() + API + "$metadata#" + entity.set);
    reply.put("value", rows.subList(Math.min(skip, rows.size()), Math.min(skip + size, rows.size())));
    if (skip + size < rows.size()) {
      // The skiptoken is a plain row offset: with maxpagesize 2, the second page asks for
      // $skiptoken=2, where the real service issues an opaque paging cookie.
      String rest = rawQuery == null ? "" : rawQuery.replaceAll("&?\\$skiptoken=\\d+", "");
      reply.put("@odata.nextLink", url() + API + entity.set + "?" + (rest.isEmpty() ? "" : rest + "&") + "$skiptoken=" + (skip + size));
    } else if (prefer.contains("odata.track-changes") || query.containsKey("$deltatoken")) {
      // The delta token is just the length of the change log, so a later request replays entries
      // from that position; real delta tokens are opaque.
      deltaLink = url() + API + entity.set + "?$deltatoken=" + changes.size();
      reply.put("@odata.deltaLink", deltaLink);
    }
    return jsonReply(200, reply, prefer.contains("odata.track-changes") ? Map.of("Preference-Applied", "odata.track-changes") : Map.of());
  }

  // ---------------------------------------------------------------- $batch

  private Reply batch(String contentType, String prefer, byte[] body) throws Exception {
    String boundary = ContentType.parse(contentType).getParameter("boundary");
    // the parts repeat the bearer token, which the service takes but Olingo's batch parser refuses: the batch itself was
    // authorised, so the parts' copies are dropped
    byte[] parts0 = new String(body, StandardCharsets.UTF_8).replaceAll("(?im)^Authorization:.*\r?\n", "")
        .getBytes(StandardCharsets.UTF_8);
    List<BatchRequestPart> parts = odata.createFixedFormatDeserializer().parseBatchRequest(new ByteArrayInputStream(parts0), boundary,
        BatchOptions.with().rawBaseUri(url() + API.substring(0, API.length() - 1)).rawServiceResolutionUri("").isStrict(false).build());
    boolean continueOnError = prefer.contains("odata.continue-on-error");
    List<ODataResponsePart> responses = new ArrayList<>();
    synchronized (records) {
      for (BatchRequestPart part : parts) {
        List<ODataResponse> partResponses = new ArrayList<>();
        Map<String, Map<String, Map<String, Object>>> snapshot = copy(records);
        int logged = changes.size();
        boolean failed = false;
        for (ODataRequest request : part.getRequests()) {
          // Content-ID references such as $1 in a later request's URL are not resolved and fall
          // through to 404, whereas the real service substitutes the earlier part's entity.
          ODataResponse response = toResponse(request, dispatch(request.getMethod().name(), request.getRawODataPath().substring(1),
                                                                 request.getRawQueryPath().isEmpty() ? null : request.getRawQueryPath(),
                                                                 headers(request), request.getBody().readAllBytes()));
          if (response.getStatusCode() >= 400) {
            failed = true;
            if (part.isChangeSet()) {
              // a changeset is all or nothing: its changes are undone and its failure is its only answer
              records.clear();
              records.putAll(snapshot);
              changes.subList(logged, changes.size()).clear();
              partResponses.clear();
              partResponses.add(response);
              break;
            }
          }
          partResponses.add(response);
        }
        responses.add(new ODataResponsePart(partResponses, part.isChangeSet()));
        if (failed && !continueOnError) {
          break;
        }
      }
    }
    String responseBoundary = "batchresponse_" + UUID.randomUUID();
    byte[] content = odata.createFixedFormatSerializer().batchResponse(responses, responseBoundary).readAllBytes();
    return new Reply(200, Map.of("Content-Type", "multipart/mixed; boundary=" + responseBoundary), content);
  }

  private static Map<String, String> headers(ODataRequest request) {
    Map<String, String> headers = new HashMap<>();
    request.getAllHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), String.join(",", values)));
    return headers;
  }

  private static ODataResponse toResponse(ODataRequest request, Reply reply) {
    ODataResponse response = new ODataResponse();
    response.setStatusCode(reply.status());
    reply.headers().forEach(response::setHeader);
    if (request.getHeader("Content-ID") != null) {
      response.setHeader("Content-ID", request.getHeader("Content-ID"));
    }
    if (reply.body().length > 0) {
      response.setContent(new ByteArrayInputStream(reply.body()));
    }
    return response;
  }

  private static Map<String, Map<String, Map<String, Object>>> copy(Map<String, Map<String, Map<String, Object>>> records) {
    Map<String, Map<String, Map<String, Object>>> copy = new LinkedHashMap<>();
    records.forEach((set, rows) -> {
      Map<String, Map<String, Object>> rowsCopy = new LinkedHashMap<>();
      rows.forEach((id, row) -> rowsCopy.put(id, new LinkedHashMap<>(row)));
      copy.put(set, rowsCopy);
    });
    return copy;
  }

  // ---------------------------------------------------------------- helpers

  private String entityId(Model.Entity entity, String id) {
    return url() + API + entity.set + "(" + id + ")";
  }

  private static String now() {
    return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(STAMP);
  }

  private static Map<String, Object> select(Map<String, Object> row, String select) {
    if (select == null || select.equals("*")) {
      return new LinkedHashMap<>(row);
    }
    List<String> names = Arrays.asList(select.split(","));
    Map<String, Object> selected = new LinkedHashMap<>();
    row.forEach((name, value) -> {
      // Beyond the named columns, every column ending in "id" (not starting with "_") and
      // MetadataId is kept, so $select=name still returns accountid and any other such column; the
      // real service adds only the primary key.
      if (names.contains(name) || name.endsWith("id") && name.length() > 2 && !name.startsWith("_") || name.equals("MetadataId")) {
        selected.put(name, value);
      }
    });
    return selected;
  }

  private static Comparator<Map<String, Object>> order(String orderBy) {
    Comparator<Map<String, Object>> comparator = (a, b) -> 0;
    for (String clause : orderBy.split(",")) {
      String[] words = clause.trim().split("\\s+");
      // Values compare as strings, so numbers sort by text and 10 comes before 9, unlike the real
      // service, which orders by the column's type.
      Comparator<Map<String, Object>> byField =
          Comparator.comparing(row -> row.get(words[0]) == null ? "" : String.valueOf(row.get(words[0])));
      comparator = comparator.thenComparing(words.length > 1 && words[1].equalsIgnoreCase("desc") ? byField.reversed() : byField);
    }
    return comparator;
  }

  private static Map<String, String> params(String raw) {
    Map<String, String> params = new LinkedHashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (String pair : raw.split("&")) {
        int equals = pair.indexOf('=');
        String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
        params.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> read(byte[] body) throws IOException {
    return body.length == 0 ? new LinkedHashMap<>() : json.readValue(body, LinkedHashMap.class);
  }

  private Reply jsonReply(int status, Object value, Map<String, String> headers) throws IOException {
    Map<String, String> all = new LinkedHashMap<>(headers);
    all.put("Content-Type", "application/json; odata.metadata=minimal");
    return new Reply(status, all, json.writeValueAsBytes(value));
  }

  private Reply error(int status, String message) {
    try {
      // The error code is the HTTP status as text, such as "404", whereas the real service sends
      // its own hexadecimal error codes.
      return jsonReply(status, Map.of("error", Map.of("code", String.valueOf(status), "message", message)), Map.of());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A $filter: comparisons (eq ne gt ge lt le) of a field and a literal, contains(field,'text'), and, or, not, (). */
  static final class Filter {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|\\(|\\)|,|[^\\s(),]+)");
    private final List<String> tokens = new ArrayList<>();
    private int next;

    Filter(String text) {
      Matcher matcher = TOKEN.matcher(text);
      while (matcher.find()) {
        tokens.add(matcher.group(1));
      }
    }

    /**
     * Only the forms named above are supported; the real service also accepts in, any/all lambdas,
     * arithmetic and its own query functions.
     */
    Predicate<Map<String, Object>> parse() {
      Predicate<Map<String, Object>> predicate = or();
      if (next < tokens.size()) {
        throw new IllegalArgumentException("Unexpected " + tokens.get(next) + " in $filter");
      }
      return predicate;
    }

    private Predicate<Map<String, Object>> or() {
      Predicate<Map<String, Object>> left = and();
      while (next < tokens.size() && tokens.get(next).equals("or")) {
        next++;
        left = left.or(and());
      }
      return left;
    }

    private Predicate<Map<String, Object>> and() {
      Predicate<Map<String, Object>> left = factor();
      while (next < tokens.size() && tokens.get(next).equals("and")) {
        next++;
        left = left.and(factor());
      }
      return left;
    }

    private Predicate<Map<String, Object>> factor() {
      String token = tokens.get(next++);
      if (token.equals("(")) {
        Predicate<Map<String, Object>> inner = or();
        next++;
        return inner;
      }
      if (token.equals("not")) {
        return factor().negate();
      }
      if (token.equals("contains") || token.equals("startswith") || token.equals("endswith")) {
        next++;
        String field = tokens.get(next++);
        next++;
        String text = literal(tokens.get(next++)).toString().toLowerCase();
        next++;
        return row -> {
          String value = String.valueOf(row.get(field)).toLowerCase();
          return row.get(field) != null && (token.equals("contains") ? value.contains(text)
              : token.equals("startswith") ? value.startsWith(text) : value.endsWith(text));
        };
      }
      String operator = tokens.get(next++);
      Object literal = literal(tokens.get(next++));
      return row -> test(row.get(token), operator, literal);
    }

    private static Object literal(String token) {
      if (token.startsWith("'")) {
        return token.substring(1, token.length() - 1).replace("''", "'");
      }
      if (token.equals("null")) {
        return null;
      }
      if (token.equals("true") || token.equals("false")) {
        return Boolean.valueOf(token);
      }
      Instant instant = instant(token);
      if (instant != null) {
        return instant;
      }
      try {
        return new java.math.BigDecimal(token);
      } catch (NumberFormatException e) {
        return token;
      }
    }

    private static Instant instant(Object value) {
      if (value == null) {
        return null;
      }
      String text = String.valueOf(value);
      // a time written without seconds ("10:15Z") is the start of that minute
      if (text.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(Z|[+-].*)")) {
        text = text.substring(0, 16) + ":00" + text.substring(16);
      }
      try {
        return OffsetDateTime.parse(text).toInstant();
      } catch (Exception e) {
        return null;
      }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean test(Object value, String operator, Object literal) {
      if (operator.equals("eq") || operator.equals("ne")) {
        boolean equal = literal == null ? value == null
            : value != null && (literal instanceof Instant ? literal.equals(instant(value))
                : literal instanceof java.math.BigDecimal ? value.toString().matches("-?[\\d.]+")
                    && new java.math.BigDecimal(value.toString()).compareTo((java.math.BigDecimal) literal) == 0
                    : String.valueOf(value).equalsIgnoreCase(String.valueOf(literal)));
        return operator.equals("eq") == equal;
      }
      if (value == null || literal == null) {
        return false;
      }
      Comparable left = literal instanceof Instant ? instant(value)
          : literal instanceof java.math.BigDecimal ? new java.math.BigDecimal(value.toString()) : String.valueOf(value);
      if (left == null) {
        return false;
      }
      int compared = left.compareTo(literal instanceof String ? String.valueOf(literal) : literal);
      switch (operator) {
        case "gt":
          return compared > 0;
        case "ge":
          return compared >= 0;
        case "lt":
          return compared < 0;
        case "le":
          return compared <= 0;
        default:
          throw new IllegalArgumentException("Unknown operator " + operator);
      }
    }
  }
}
