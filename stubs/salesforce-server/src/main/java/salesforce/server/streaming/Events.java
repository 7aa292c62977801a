package salesforce.server.streaming;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import sfserver.Org;
import sfserver.Schema;
import sfserver.Soql;

/**
 * Stands in for the events of the Salesforce Streaming API: a PushTopic event when a record that the topic's query selects
 * is created, updated, deleted or undeleted; a generic event pushed to a StreamingChannel; a platform event message when
 * an "X__e" record is created. All of them go out through the Bayeux endpoint of {@link StreamingApi}.
 */
public class Events {

  private static final Pattern PUSH = Pattern.compile("/services/data/v[0-9.]+/sobjects/StreamingChannel/([^/]+)/push/?");

  private final Org org;
  private final Soql soql;
  private final StreamingApi api;

  public Events(Org org) {
    this.org = org;
    this.soql = new Soql(org);
    this.api = new StreamingApi(org::userOfSession, this::exists);
    org.listen(this::changed);
  }

  public StreamingApi api() {
    return api;
  }

  /**
   * Serves the Bayeux endpoint at /cometd/ and the push of generic events at
   * /services/data/v{37.0 to 52.0}/sobjects/StreamingChannel/ (the org's record changes are heard once, however many
   * servers serve them).
   */
  public void register(HttpServer server) {
    server.createContext("/cometd/", api.handler());
    for (int version = 37; version <= 52; version++) {
      server.createContext("/services/data/v" + version + ".0/sobjects/StreamingChannel/", pushHandler());
    }
  }

  private Stream<Map<String, String>> live(String type) {
    return org.all(type).stream().filter(record -> !"true".equals(record.get("IsDeleted")));
  }

  /** Whether a channel exists: /topic/{PushTopic name}, /event/{platform event type}, or a StreamingChannel's name. */
  boolean exists(String channel) {
    if (channel.startsWith("/topic/")) {
      return live("PushTopic").anyMatch(topic -> channel.substring(7).equals(topic.get("Name")));
    }
    if (channel.startsWith("/event/")) {
      Schema.TypeDef type = org.schema.get(channel.substring(7));
      return type != null && type.event;
    }
    return live("StreamingChannel").anyMatch(streamingChannel -> channel.equals(streamingChannel.get("Name")));
  }

  /**
   * Tells the subscribers of a change to a record ("created", "updated", "deleted" or "undeleted"): a platform event
   * message for an event type, else an event on every active PushTopic whose query selects the record.
   */
  public void changed(String type, Map<String, String> record, String change) {
    Schema.TypeDef typeDef = org.schema.get(type);
    if (typeDef.event) {
      Map<String, Object> payload = new LinkedHashMap<>();
      record.forEach((field, value) -> {
        if (!field.equals("Id") && !field.equals("ReplayId")) {
          payload.put(field, typed(typeDef, field, value));
        }
      });
      api.publish("/event/" + typeDef.name, Map.of("schema", typeDef.keyPrefix, "payload", payload));
      return;
    }
    for (Map<String, String> topic : live("PushTopic").toList()) {
      if ("false".equals(topic.get("IsActive"))) {
        continue;
      }
      Map<String, Object> sobject = new LinkedHashMap<>();
      synchronized (soql) {
        Soql.Query query = soql.parse(topic.get("Query"));
        if (!query.type.equalsIgnoreCase(typeDef.name) || !change.equals("deleted") && !query.where.test(record)) {
          continue;
        }
        for (String field : query.fields) {
          sobject.put(field, typed(typeDef, field, soql.value(typeDef, record, field)));
        }
      }
      api.publish("/topic/" + topic.get("Name"), Map.of("event", Map.of("type", change), "sobject", sobject));
    }
  }

  /** A value as JSON gives it: numbers and booleans as such. */
  private Object typed(Schema.TypeDef type, String field, String value) {
    Schema.FieldDef def = value == null || field.contains(".") ? null : type.field(field);
    if (def == null) {
      return value;
    }
    switch (def.type) {
      case "boolean":
        return Boolean.valueOf(value);
      case "int":
        return Long.valueOf(value);
      case "double":
      case "currency":
      case "percent":
        return Double.valueOf(value);
      default:
        return value;
    }
  }

  /**
   * A handler for POST /services/data/v{version}/sobjects/StreamingChannel/{id}/push, the REST call that pushes generic
   * events (bearer session); answers the JSON array of {@link #push}, or a JSON error.
   */
  public HttpHandler pushHandler() {
    return exchange -> {
      try (exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher path = PUSH.matcher(exchange.getRequestURI().getPath());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        Object reply;
        if (authorization == null || org.userOfSession(authorization.replaceFirst("^(Bearer|OAuth) ", "")) == null) {
          status = 401;
          reply = List.of(Map.of("errorCode", "INVALID_SESSION_ID", "message", "Session expired or invalid"));
        } else if (!path.matches() || !exchange.getRequestMethod().equals("POST")
            || (reply = push(path.group(1), body)) == null) {
          status = 404;
          reply = List.of(Map.of("errorCode", "NOT_FOUND", "message", "The requested resource does not exist"));
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
      }
    };
  }

  /**
   * Pushes generic events to the StreamingChannel of this id: the REST body {"pushEvents": [{"payload": ..., "userIds":
   * [...]}]}; answers one {"fanoutCount", "userOnlineStatus"} per event. Null when there is no such channel.
   */
  public List<Map<String, Object>> push(String channelId, String body) {
    Map<String, String> channel = org.find(channelId);
    if (channel == null || !"StreamingChannel".equals(org.typeOf(channel.get("Id"))) || "true".equals(channel.get("IsDeleted"))) {
      return null;
    }
    List<Map<String, Object>> results = new ArrayList<>();
    for (JsonElement element : new Gson().fromJson(body, JsonObject.class).getAsJsonArray("pushEvents")) {
      JsonObject event = element.getAsJsonObject();
      String payload = event.has("payload") && !event.get("payload").isJsonNull() ? event.get("payload").getAsString() : "";
      Set<String> users = new LinkedHashSet<>();
      if (event.has("userIds") && event.get("userIds").isJsonArray()) {
        event.getAsJsonArray("userIds").forEach(user -> users.add(user.getAsString()));
      }
      Map<String, Object> result = new LinkedHashMap<>();
      result.put("fanoutCount", api.publish(channel.get("Name"), Map.of("payload", payload), users));
      Map<String, Boolean> online = new LinkedHashMap<>();
      users.forEach(user -> online.put(user, api.online(user)));
      result.put("userOnlineStatus", online);
      results.add(result);
    }
    return results;
  }
}
