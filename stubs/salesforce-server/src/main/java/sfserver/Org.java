package sfserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for an organization's data: its users and their sessions, and its records kept in memory. */
public class Org {

  public static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
      .withZone(ZoneOffset.UTC);

  public final Schema schema = new Schema();
  public final String orgId = "00D000000000001AAA";
  private final Map<String, Map<String, Map<String, String>>> records = new LinkedHashMap<>();
  private final Map<String, String> passwords = new ConcurrentHashMap<>();
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final AtomicLong counter = new AtomicLong();
  private final List<Changes> listeners = new CopyOnWriteArrayList<>();

  /** Told of each change to a record: its type, the record, and "created", "updated" or "deleted". */
  public interface Changes {
    void changed(String type, Map<String, String> record, String change);
  }

  public void listen(Changes listener) {
    listeners.add(listener);
  }

  private void tell(String type, Map<String, String> record, String change) {
    listeners.forEach(listener -> listener.changed(type, record, change));
  }

  /** An organization with one user who logs in with the password followed by the security token. */
  public Org(String username, String password, String securityToken) {
    addUser(username, password, securityToken);
  }

  public synchronized String addUser(String username, String password, String securityToken) {
    Map<String, String> user = new LinkedHashMap<>();
    user.put("Username", username);
    user.put("FirstName", "Stand-in");
    user.put("LastName", "User");
    user.put("Email", username);
    String id = insert("User", user);
    passwords.put(id, password);
    tokens.put(id, securityToken == null ? "" : securityToken);
    return id;
  }

  public static String now() {
    return DATETIME.format(Instant.now());
  }

  public static String format(Calendar calendar) {
    return DATETIME.format(calendar.toInstant());
  }

  // --- users and sessions

  /** The user of these credentials (the password with the security token appended); null when they are wrong. */
  public synchronized String authenticate(String username, String passwordAndToken) {
    String id = userByName(username);
    return id != null && (passwords.get(id) + tokens.get(id)).equals(passwordAndToken) ? id : null;
  }

  /** The id of the user with this username; null when there is none. */
  public synchronized String userByName(String username) {
    for (Map<String, String> user : table("User").values()) {
      if (user.get("Username").equalsIgnoreCase(username)) {
        return user.get("Id");
      }
    }
    return null;
  }

  public String openSession(String userId) {
    String sessionId = orgId.substring(0, 15) + "!" + UUID.randomUUID().toString().replace("-", "");
    sessions.put(sessionId, userId);
    return sessionId;
  }

  /** The user of a session; null when the session is unknown. */
  public String userOfSession(String sessionId) {
    return sessionId == null ? null : sessions.get(sessionId);
  }

  /** The user of a session; a fault when the session is unknown. */
  public String sessionUser(String sessionId) {
    String user = userOfSession(sessionId);
    if (user == null) {
      throw Fault.invalidSession();
    }
    return user;
  }

  public String password(String userId) {
    return passwords.get(userId);
  }

  public void setPassword(String userId, String password) {
    if (!passwords.containsKey(userId)) {
      throw Fault.invalidId(userId);
    }
    passwords.put(userId, password);
  }

  // --- records

  public synchronized Map<String, Map<String, String>> table(String type) {
    return records.computeIfAbsent(schema.get(type).name, t -> new LinkedHashMap<>());
  }

  /** Stores a new record of the type, with its id and audit fields set; returns the id. */
  public synchronized String insert(String type, Map<String, String> fields) {
    Schema.TypeDef typeDef = schema.get(type);
    String id = newId(typeDef.keyPrefix);
    Map<String, String> record = new LinkedHashMap<>();
    record.put("Id", id);
    record.putAll(fields);
    String now = now();
    record.put("CreatedDate", now);
    if (!typeDef.event) {
      record.put("LastModifiedDate", now);
      record.put("IsDeleted", "false");
    } else {
      record.put("ReplayId", String.valueOf(counter.get()));
    }
    table(type).put(id, record);
    tell(typeDef.name, record, "created");
    return id;
  }

  private String newId(String keyPrefix) {
    String number = Long.toString(counter.incrementAndGet(), 36).toUpperCase();
    return keyPrefix + "0".repeat(12 - number.length()) + number + "AAA";
  }

  /** The record of this id, of any type, deleted or not; null when there is none. */
  public synchronized Map<String, String> find(String id) {
    if (id == null) {
      return null;
    }
    String key = id.length() == 15 ? id + "AAA" : id;
    for (Map<String, Map<String, String>> table : records.values()) {
      Map<String, String> record = table.get(key);
      if (record != null) {
        return record;
      }
    }
    return null;
  }

  public synchronized String typeOf(String id) {
    for (Map.Entry<String, Map<String, Map<String, String>>> table : records.entrySet()) {
      if (table.getValue().containsKey(id)) {
        return table.getKey();
      }
    }
    return null;
  }

  public synchronized void touch(Map<String, String> record) {
    record.put("LastModifiedDate", now());
    tell(typeOf(record.get("Id")), record, "updated");
  }

  public synchronized void delete(Map<String, String> record) {
    record.put("IsDeleted", "true");
    record.put("LastModifiedDate", now());
    tell(typeOf(record.get("Id")), record, "deleted");
  }

  /** Every record of the type, deleted ones too, in creation order. */
  public synchronized List<Map<String, String>> all(String type) {
    return new ArrayList<>(table(type).values());
  }
}
