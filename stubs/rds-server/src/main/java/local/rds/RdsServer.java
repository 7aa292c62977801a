/*
 * Answers Amazon RDS Query calls from in-memory maps of instances, snapshots, reservations,
 * offerings and events, so a client can be exercised without the service. Each request is decoded
 * into one flat form map, a single action runs under the server's lock, and its result map is
 * written out as the XML reply, while a Fault becomes an error reply with its own code and status.
 * Unlike RDS, every change completes inside the call that makes it, and all data is lost when the
 * server stops.
 */
package local.rds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Amazon RDS service (API version 2014-10-31): the AWS Query protocol (form POST, XML replies,
 * {@code Marker} paging, error codes such as {@code DBInstanceNotFound}) over HTTPS on 127.0.0.1, with a self-signed
 * certificate made by the JDK's keytool at start. Keeps DB instances, snapshots, reserved instances and events in
 * memory. A change answers with the passing state (creating, stopping, ...) and leaves the settled one (available,
 * stopped, ...) for the next call. Serves CreateDBInstance, DeleteDBInstance, StartDBInstance, StopDBInstance,
 * RebootDBInstance, ModifyDBInstance, DescribeDBInstances, RestoreDBInstanceFromDBSnapshot,
 * RestoreDBInstanceToPointInTime, CreateDBInstanceReadReplica, CreateDBSnapshot, DeleteDBSnapshot, ModifyDBSnapshot,
 * DescribeDBSnapshots, DescribeEvents, DescribeReservedDBInstances, DescribeReservedDBInstancesOfferings and
 * PurchaseReservedDBInstancesOffering.
 */
public final class RdsServer implements AutoCloseable {

  private static final String NAMESPACE = "http://rds.amazonaws.com/doc/2014-10-31/";
  private static final String REGION = "us-east-1";
  /**
   * Every ARN carries us-east-1 and account 000000000000, whatever the client signs with, whereas
   * RDS builds ARNs from the caller's own account and region.
   */
  private static final String ARN = "arn:aws:rds:" + REGION + ":000000000000:";
  private static final Map<String, String> MEMBERS = Map.ofEntries(
      Map.entry("DBSecurityGroups", "DBSecurityGroup"), Map.entry("VpcSecurityGroups", "VpcSecurityGroupMembership"),
      Map.entry("DBParameterGroups", "DBParameterGroup"), Map.entry("OptionGroupMemberships", "OptionGroupMembership"),
      Map.entry("ReadReplicaDBInstanceIdentifiers", "ReadReplicaDBInstanceIdentifier"),
      Map.entry("DBInstances", "DBInstance"), Map.entry("DBSnapshots", "DBSnapshot"), Map.entry("Events", "Event"),
      Map.entry("EventCategories", "EventCategory"), Map.entry("ReservedDBInstances", "ReservedDBInstance"),
      Map.entry("ReservedDBInstancesOfferings", "ReservedDBInstancesOffering"), Map.entry("TagList", "Tag"));

  private final HttpsServer server;
  private final Map<String, Map<String, Object>> instances = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> snapshots = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> reserved = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> offerings = new LinkedHashMap<>();
  private final List<Map<String, Object>> events = new ArrayList<>();

  private static final class Fault extends Exception {
    final String code;
    final int status;

    Fault(String code, String message) {
      super(message);
      this.code = code;
      this.status = code.endsWith("NotFound") ? 404 : 400;
    }
  }

  private RdsServer(int port) throws Exception {
    // The offering catalogue is fixed at these four entries, while RDS answers offering queries
    // from its full price list.
    offering("a1b2c3d4-0001", "db.t3.micro", 1, 0.0, 0.012, "mysql", "No Upfront", false);
    offering("a1b2c3d4-0002", "db.t3.micro", 3, 150.0, 0.0, "mysql", "All Upfront", false);
    offering("a1b2c3d4-0003", "db.t3.micro", 1, 0.0, 0.024, "mysql", "No Upfront", true);
    offering("a1b2c3d4-0004", "db.m5.large", 1, 600.0, 0.05, "postgresql", "Partial Upfront", false);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts the server; port 0 takes a free port. */
  public static RdsServer start(int port) throws Exception {
    return new RdsServer(port);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** {@code RdsServer [PORT]}: default 8002. */
  public static void main(String[] args) throws Exception {
    RdsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8002);
    System.out.println("RDS stand-in listening at https://127.0.0.1:" + server.port());
  }

  private static SSLContext sslContext() throws Exception {
    Path dir = Files.createTempDirectory("rds-server");
    Path store = dir.resolve("server.p12");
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
      keyStore.load(in, "changeit".toCharArray());
    }
    Files.delete(store);
    Files.delete(dir);
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  // ------------------------------------------------------------------ protocol

  private void handle(HttpExchange exchange) throws IOException {
    String requestId = UUID.randomUUID().toString();
    int status = 200;
    String body;
    Map<String, String> form = new LinkedHashMap<>();
    String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (exchange.getRequestURI().getRawQuery() != null) {
      query = exchange.getRequestURI().getRawQuery() + "&" + query;
    }
    for (String pair : query.split("&")) {
      if (!pair.isEmpty()) {
        int equals = pair.indexOf('=');
        form.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                 equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    // No Authorization header, signature or Version parameter is ever read, so an unsigned or
    // wrongly signed request is served here, where RDS would reject it.
    String action = form.getOrDefault("Action", "");
    try {
      Map<String, Object> result;
      synchronized (this) {
        result = act(action, form);
      }
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<").append(action).append("Response xmlns=\"")
          .append(NAMESPACE).append("\"><").append(action).append("Result>");
      write(xml, result);
      body = xml.append("</").append(action).append("Result><ResponseMetadata><RequestId>").append(requestId)
          .append("</RequestId></ResponseMetadata></").append(action).append("Response>").toString();
    } catch (Fault fault) {
      status = fault.status;
      body = "<?xml version=\"1.0\"?>\n<ErrorResponse xmlns=\"" + NAMESPACE + "\"><Error><Type>Sender</Type><Code>"
          + fault.code + "</Code><Message>" + escape(fault.getMessage()) + "</Message></Error><RequestId>" + requestId
          + "</RequestId></ErrorResponse>";
    } catch (RuntimeException e) {
      status = 500;
      body = "<?xml version=\"1.0\"?>\n<ErrorResponse xmlns=\"" + NAMESPACE
          + "\"><Error><Type>Receiver</Type><Code>InternalFailure</Code><Message>" + escape(String.valueOf(e))
          + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml");
    exchange.getResponseHeaders().set("x-amzn-RequestId", requestId);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  @SuppressWarnings("unchecked")
  private static void write(StringBuilder xml, Map<String, Object> element) {
    for (Map.Entry<String, Object> entry : element.entrySet()) {
      Object value = entry.getValue();
      if (value == null) {
        continue;
      }
      xml.append('<').append(entry.getKey()).append('>');
      if (value instanceof Map) {
        write(xml, (Map<String, Object>) value);
      } else if (value instanceof List) {
        String member = MEMBERS.getOrDefault(entry.getKey(), "member");
        for (Object item : (List<Object>) value) {
          xml.append('<').append(member).append('>');
          if (item instanceof Map) {
            write(xml, (Map<String, Object>) item);
          } else {
            xml.append(escape(String.valueOf(item)));
          }
          xml.append("</").append(member).append('>');
        }
      } else {
        xml.append(escape(String.valueOf(value)));
      }
      xml.append("</").append(entry.getKey()).append('>');
    }
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** The values of a list parameter: PREFIX.1, PREFIX.2, ... */
  private static List<String> list(Map<String, String> form, String prefix) {
    List<String> values = new ArrayList<>();
    for (int i = 1; form.containsKey(prefix + "." + i); i++) {
      values.add(form.get(prefix + "." + i));
    }
    return values;
  }

  private static String required(Map<String, String> form, String name) throws Fault {
    String value = form.get(name);
    if (value == null || value.isEmpty()) {
      throw new Fault("MissingParameter", "The request must contain the parameter " + name);
    }
    return value;
  }

  private static Integer integer(Map<String, String> form, String name, Integer otherwise) {
    return form.containsKey(name) ? Integer.valueOf(form.get(name)) : otherwise;
  }

  private static Boolean bool(Map<String, String> form, String name, Boolean otherwise) {
    return form.containsKey(name) ? Boolean.valueOf(form.get(name)) : otherwise;
  }

  private static Instant time(Map<String, String> form, String name) {
    return form.containsKey(name) ? Instant.parse(form.get(name)) : null;
  }

  // ------------------------------------------------------------------ actions

  private Map<String, Object> act(String action, Map<String, String> form) throws Fault {
    switch (action) {
      case "CreateDBInstance":
        return map("DBInstance", createDBInstance(form));
      case "DeleteDBInstance":
        return map("DBInstance", deleteDBInstance(form));
      case "StartDBInstance":
        return map("DBInstance", change(form, "stopped", "starting", "available", "DB instance started"));
      case "StopDBInstance":
        return map("DBInstance", stopDBInstance(form));
      case "RebootDBInstance":
        return map("DBInstance", rebootDBInstance(form));
      case "ModifyDBInstance":
        return map("DBInstance", modifyDBInstance(form));
      case "DescribeDBInstances":
        return describeDBInstances(form);
      case "RestoreDBInstanceFromDBSnapshot":
        return map("DBInstance", restoreFromSnapshot(form));
      case "RestoreDBInstanceToPointInTime":
        return map("DBInstance", restoreToPointInTime(form));
      case "CreateDBInstanceReadReplica":
        return map("DBInstance", createReadReplica(form));
      case "CreateDBSnapshot":
        return map("DBSnapshot", createDBSnapshot(form));
      case "DeleteDBSnapshot":
        return map("DBSnapshot", deleteDBSnapshot(form));
      case "ModifyDBSnapshot":
        return map("DBSnapshot", modifyDBSnapshot(form));
      case "DescribeDBSnapshots":
        return describeDBSnapshots(form);
      case "DescribeEvents":
        return describeEvents(form);
      case "DescribeReservedDBInstances":
        return describeReserved(form);
      case "DescribeReservedDBInstancesOfferings":
        return describeOfferings(form);
      case "PurchaseReservedDBInstancesOffering":
        return map("ReservedDBInstance", purchase(form));
      default:
        throw new Fault("InvalidAction", "The action " + action + " is not valid for this web service.");
    }
  }

  private Map<String, Object> instance(String id) throws Fault {
    Map<String, Object> instance = id == null ? null : instances.get(id);
    if (instance == null) {
      throw new Fault("DBInstanceNotFound", "DBInstance " + id + " not found.");
    }
    return instance;
  }

  private void absent(String id) throws Fault {
    if (instances.containsKey(id)) {
      throw new Fault("DBInstanceAlreadyExists", "DB instance already exists");
    }
  }

  private Map<String, Object> snapshot(String id) throws Fault {
    Map<String, Object> snapshot = id == null ? null : snapshots.get(id);
    if (snapshot == null) {
      throw new Fault("DBSnapshotNotFound", "DBSnapshot " + id + " not found.");
    }
    return snapshot;
  }

  private void event(String sourceId, String sourceType, String category, String message) {
    events.add(map("SourceIdentifier", sourceId, "SourceType", sourceType, "Message", message, "EventCategories",
                   List.of(category), "Date", Instant.now().truncatedTo(ChronoUnit.MILLIS),
                   "SourceArn", ARN + (sourceType.equals("db-instance") ? "db:" : "snapshot:") + sourceId));
  }

  /** The instance as answered now (with the passing status), the stored one taking the settled status. */
  private static Map<String, Object> answer(Map<String, Object> instance, String passing, String settled) {
    // RDS holds a passing status such as creating or stopping for minutes; here the stored copy
    // settles at once, so the very next DescribeDBInstances already shows available or stopped.
    Map<String, Object> answer = new LinkedHashMap<>(instance);
    answer.put("DBInstanceStatus", passing);
    instance.put("DBInstanceStatus", settled);
    return answer;
  }

  private static String defaultPort(String engine) {
    return engine.startsWith("postgres") ? "5432" : engine.startsWith("sqlserver") ? "1433"
        : engine.startsWith("oracle") ? "1521" : "3306";
  }

  private Map<String, Object> newInstance(String id, String instanceClass, String engine, Map<String, String> form,
                                          Map<String, Object> from) {
    Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    Map<String, Object> instance = new LinkedHashMap<>();
    instance.put("DBInstanceIdentifier", id);
    instance.put("DBInstanceClass", instanceClass);
    instance.put("Engine", engine);
    instance.put("DBInstanceStatus", "available");
    instance.put("MasterUsername", form.getOrDefault("MasterUsername", from == null ? null : (String) from.get("MasterUsername")));
    instance.put("DBName", form.getOrDefault("DBName", from == null ? null : (String) from.get("DBName")));
    instance.put("Endpoint", map("Address", id + ".local.rds.localhost", "Port",
                                 form.getOrDefault("Port", defaultPort(engine)), "HostedZoneId", "Z2R2ITUGPM61AM"));
    instance.put("AllocatedStorage", integer(form, "AllocatedStorage",
                                             from == null ? 20 : (Integer) from.get("AllocatedStorage")));
    instance.put("InstanceCreateTime", now);
    instance.put("PreferredBackupWindow", form.getOrDefault("PreferredBackupWindow", "03:00-03:30"));
    instance.put("BackupRetentionPeriod", integer(form, "BackupRetentionPeriod", 1));
    List<Map<String, Object>> securityGroups = new ArrayList<>();
    for (String name : list(form, "DBSecurityGroups.DBSecurityGroupName")) {
      securityGroups.add(map("DBSecurityGroupName", name, "Status", "active"));
    }
    instance.put("DBSecurityGroups", securityGroups);
    List<Map<String, Object>> vpcGroups = new ArrayList<>();
    for (String groupId : list(form, "VpcSecurityGroupIds.VpcSecurityGroupId")) {
      vpcGroups.add(map("VpcSecurityGroupId", groupId, "Status", "active"));
    }
    instance.put("VpcSecurityGroups", vpcGroups);
    instance.put("DBParameterGroups", List.of(map("DBParameterGroupName",
                                                  form.getOrDefault("DBParameterGroupName", "default." + engine),
                                                  "ParameterApplyStatus", "in-sync")));
    instance.put("AvailabilityZone", form.getOrDefault("AvailabilityZone", REGION + "a"));
    instance.put("PreferredMaintenanceWindow", form.getOrDefault("PreferredMaintenanceWindow", "sun:05:00-sun:05:30"));
    instance.put("PendingModifiedValues", new LinkedHashMap<String, Object>());
    instance.put("LatestRestorableTime", now);
    instance.put("MultiAZ", bool(form, "MultiAZ", false));
    instance.put("EngineVersion", form.getOrDefault("EngineVersion",
                                                    from == null ? (engine.startsWith("postgres") ? "16.3" : "8.0.39")
                                                        : (String) from.get("EngineVersion")));
    instance.put("AutoMinorVersionUpgrade", bool(form, "AutoMinorVersionUpgrade", true));
    instance.put("ReadReplicaDBInstanceIdentifiers", new ArrayList<String>());
    instance.put("LicenseModel", form.getOrDefault("LicenseModel",
                                                   engine.startsWith("postgres") ? "postgresql-license"
                                                       : "general-public-license"));
    instance.put("Iops", integer(form, "Iops", null));
    instance.put("OptionGroupMemberships", List.of(map("OptionGroupName",
                                                       form.getOrDefault("OptionGroupName", "default:" + engine),
                                                       "Status", "in-sync")));
    instance.put("CharacterSetName", form.get("CharacterSetName"));
    instance.put("PubliclyAccessible", bool(form, "PubliclyAccessible", false));
    instance.put("StorageType", form.getOrDefault("StorageType", "gp2"));
    instance.put("DbInstancePort", 0);
    instance.put("StorageEncrypted", bool(form, "StorageEncrypted", false));
    instance.put("KmsKeyId", form.get("KmsKeyId"));
    instance.put("DbiResourceId", "db-" + UUID.randomUUID().toString().replace("-", "").substring(0, 26).toUpperCase());
    instance.put("CopyTagsToSnapshot", bool(form, "CopyTagsToSnapshot", false));
    instance.put("MonitoringInterval", integer(form, "MonitoringInterval", 0));
    instance.put("MonitoringRoleArn", form.get("MonitoringRoleArn"));
    instance.put("PromotionTier", integer(form, "PromotionTier", 1));
    instance.put("DBInstanceArn", ARN + "db:" + id);
    instance.put("Timezone", form.get("Timezone"));
    instance.put("IAMDatabaseAuthenticationEnabled", bool(form, "EnableIAMDatabaseAuthentication", false));
    return instance;
  }

  private Map<String, Object> createDBInstance(Map<String, String> form) throws Fault {
    // Only the identifier, class and engine are checked here, whereas RDS also requires
    // MasterUsername and AllocatedStorage for engines such as MySQL; here they default to null and
    // 20.
    String id = required(form, "DBInstanceIdentifier");
    String instanceClass = required(form, "DBInstanceClass");
    String engine = required(form, "Engine");
    absent(id);
    Map<String, Object> instance = newInstance(id, instanceClass, engine, form, null);
    instances.put(id, instance);
    event(id, "db-instance", "creation", "DB instance created");
    return answer(instance, "creating", "available");
  }

  private Map<String, Object> deleteDBInstance(Map<String, String> form) throws Fault {
    Map<String, Object> instance = instance(form.get("DBInstanceIdentifier"));
    String finalSnapshot = form.get("FinalDBSnapshotIdentifier");
    if (!"true".equals(form.get("SkipFinalSnapshot"))) {
      if (finalSnapshot == null) {
        throw new Fault("InvalidParameterCombination",
                        "FinalDBSnapshotIdentifier is required unless SkipFinalSnapshot is specified.");
      }
      takeSnapshot(instance, finalSnapshot, "manual");
    }
    // The instance leaves the store at once, so a describe right after gives DBInstanceNotFound,
    // while RDS keeps listing it as deleting until removal finishes.
    instances.remove(instance.get("DBInstanceIdentifier"));
    event((String) instance.get("DBInstanceIdentifier"), "db-instance", "deletion", "DB instance deleted");
    return answer(instance, "deleting", "deleting");
  }

  private Map<String, Object> change(Map<String, String> form, String from, String passing, String settled,
                                     String message) throws Fault {
    Map<String, Object> instance = instance(form.get("DBInstanceIdentifier"));
    if (!from.equals(instance.get("DBInstanceStatus"))) {
      throw new Fault("InvalidDBInstanceState", "Instance " + instance.get("DBInstanceIdentifier") + " is not in "
          + from + " state (it is " + instance.get("DBInstanceStatus") + ").");
    }
    event((String) instance.get("DBInstanceIdentifier"), "db-instance", "notification", message);
    return answer(instance, passing, settled);
  }

  private Map<String, Object> stopDBInstance(Map<String, String> form) throws Fault {
    Map<String, Object> instance = instance(form.get("DBInstanceIdentifier"));
    if ("available".equals(instance.get("DBInstanceStatus")) && form.containsKey("DBSnapshotIdentifier")) {
      takeSnapshot(instance, form.get("DBSnapshotIdentifier"), "manual");
    }
    // RDS starts a stopped instance again by itself after seven days; here it stays stopped until
    // StartDBInstance is called.
    return change(form, "available", "stopping", "stopped", "DB instance stopped");
  }

  private Map<String, Object> rebootDBInstance(Map<String, String> form) throws Fault {
    Map<String, Object> instance = instance(form.get("DBInstanceIdentifier"));
    if ("true".equals(form.get("ForceFailover")) && !Boolean.TRUE.equals(instance.get("MultiAZ"))) {
      throw new Fault("InvalidParameterCombination", "ForceFailover can only be used with a Multi-AZ instance.");
    }
    return change(form, "available", "rebooting", "available", "DB instance restarted");
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> modifyDBInstance(Map<String, String> form) throws Fault {
    Map<String, Object> instance = instance(form.get("DBInstanceIdentifier"));
    if (!"available".equals(instance.get("DBInstanceStatus"))) {
      throw new Fault("InvalidDBInstanceState", "Instance " + instance.get("DBInstanceIdentifier")
          + " is not available for modification.");
    }
    String newId = form.get("NewDBInstanceIdentifier");
    if (newId != null && !newId.equals(instance.get("DBInstanceIdentifier"))) {
      absent(newId);
    }
    boolean now = "true".equals(form.get("ApplyImmediately"));
    Map<String, Object> pending = (Map<String, Object>) instance.get("PendingModifiedValues");
    // Pending values are stored but never applied later, because no maintenance window ever runs
    // here; RDS applies them in the next window.
    Map<String, Object> target = now ? instance : pending;
    for (String name : new String[] {"DBInstanceClass", "AllocatedStorage", "EngineVersion", "Iops", "StorageType",
        "MultiAZ", "BackupRetentionPeriod"}) {
      String value = form.get(name);
      if (value != null && !value.equals(String.valueOf(instance.get(name)))) {
        target.put(name, name.equals("MultiAZ") ? Boolean.valueOf(value)
            : name.matches("AllocatedStorage|Iops|BackupRetentionPeriod") ? Integer.valueOf(value) : value);
      }
    }
    if (form.containsKey("MasterUserPassword") && !now) {
      pending.put("MasterUserPassword", "****");
    }
    if (form.containsKey("DBPortNumber")) {
      ((Map<String, Object>) instance.get("Endpoint")).put("Port", form.get("DBPortNumber"));
    }
    for (String name : new String[] {"PreferredBackupWindow", "PreferredMaintenanceWindow", "MonitoringRoleArn",
        "CACertificateIdentifier"}) {
      if (form.containsKey(name)) {
        instance.put(name, form.get(name));
      }
    }
    for (String name : new String[] {"PubliclyAccessible", "AutoMinorVersionUpgrade", "CopyTagsToSnapshot"}) {
      if (form.containsKey(name)) {
        instance.put(name, Boolean.valueOf(form.get(name)));
      }
    }
    if (form.containsKey("EnableIAMDatabaseAuthentication")) {
      instance.put("IAMDatabaseAuthenticationEnabled", Boolean.valueOf(form.get("EnableIAMDatabaseAuthentication")));
    }
    for (String name : new String[] {"MonitoringInterval", "PromotionTier"}) {
      if (form.containsKey(name)) {
        instance.put(name, Integer.valueOf(form.get(name)));
      }
    }
    if (newId != null && now) {
      instances.remove(instance.get("DBInstanceIdentifier"));
      instance.put("DBInstanceIdentifier", newId);
      instance.put("DBInstanceArn", ARN + "db:" + newId);
      instances.put(newId, instance);
    } else if (newId != null) {
      pending.put("DBInstanceIdentifier", newId);
    }
    event((String) instance.get("DBInstanceIdentifier"), "db-instance", "configuration change",
          now ? "Applied the modifications" : "Modifications pending for the next maintenance window");
    return answer(instance, now ? "modifying" : "available", "available");
  }

  /** One page of the matching entries: MaxRecords (default 100) from the Marker's position. */
  private static Map<String, Object> page(Map<String, String> form, String listName, List<Map<String, Object>> all) {
    // Marker is a plain decimal offset into the filtered list, unlike the opaque token RDS hands
    // out, and MaxRecords is taken as given, without the 20 to 100 range RDS enforces.
    int from = form.containsKey("Marker") ? Integer.parseInt(form.get("Marker")) : 0;
    int size = integer(form, "MaxRecords", 100);
    int to = Math.min(all.size(), from + size);
    return map("Marker", to < all.size() ? String.valueOf(to) : null, listName,
               new ArrayList<>(all.subList(Math.min(from, to), to)));
  }

  /** Filters.Filter.N.Name with Filters.Filter.N.Values.Value.M, each name mapped to a field of the entry. */
  private static Predicate<Map<String, Object>> filters(Map<String, String> form, Map<String, String> fields)
      throws Fault {
    Predicate<Map<String, Object>> all = entry -> true;
    for (int i = 1; form.containsKey("Filters.Filter." + i + ".Name"); i++) {
      String name = form.get("Filters.Filter." + i + ".Name");
      String field = fields.get(name);
      if (field == null) {
        throw new Fault("InvalidParameterValue", "Unrecognized filter name: " + name);
      }
      List<String> values = list(form, "Filters.Filter." + i + ".Values.Value");
      all = all.and(entry -> values.contains(String.valueOf(entry.get(field))));
    }
    return all;
  }

  private Map<String, Object> describeDBInstances(Map<String, String> form) throws Fault {
    String id = form.get("DBInstanceIdentifier");
    if (id != null) {
      instance(id);
    }
    // Only these three filter names are known, and db-instance-id is matched against the
    // identifier alone; RDS also accepts names such as db-cluster-id, and ARNs as db-instance-id
    // values.
    Predicate<Map<String, Object>> matching = filters(form, Map.of("db-instance-id", "DBInstanceIdentifier",
                                                                   "engine", "Engine", "dbi-resource-id",
                                                                   "DbiResourceId"));
    List<Map<String, Object>> found = new ArrayList<>();
    for (Map<String, Object> instance : instances.values()) {
      if ((id == null || id.equals(instance.get("DBInstanceIdentifier"))) && matching.test(instance)) {
        found.add(instance);
      }
    }
    return page(form, "DBInstances", found);
  }

  private Map<String, Object> restoreFromSnapshot(Map<String, String> form) throws Fault {
    String id = required(form, "DBInstanceIdentifier");
    Map<String, Object> snapshot = snapshot(required(form, "DBSnapshotIdentifier"));
    if (!"available".equals(snapshot.get("Status"))) {
      throw new Fault("InvalidDBSnapshotState", "Snapshot " + snapshot.get("DBSnapshotIdentifier") + " is not available.");
    }
    absent(id);
    Map<String, String> values = new LinkedHashMap<>(form);
    values.putIfAbsent("MasterUsername", (String) snapshot.get("MasterUsername"));
    values.putIfAbsent("EngineVersion", (String) snapshot.get("EngineVersion"));
    values.putIfAbsent("AllocatedStorage", String.valueOf(snapshot.get("AllocatedStorage")));
    Map<String, Object> instance = newInstance(id, form.getOrDefault("DBInstanceClass", "db.t3.micro"),
                                               form.getOrDefault("Engine", (String) snapshot.get("Engine")), values, null);
    instances.put(id, instance);
    event(id, "db-instance", "creation", "Restored from snapshot " + snapshot.get("DBSnapshotIdentifier"));
    return answer(instance, "creating", "available");
  }

  private Map<String, Object> restoreToPointInTime(Map<String, String> form) throws Fault {
    Map<String, Object> source = instance(required(form, "SourceDBInstanceIdentifier"));
    String id = required(form, "TargetDBInstanceIdentifier");
    absent(id);
    if (Integer.valueOf(0).equals(source.get("BackupRetentionPeriod"))) {
      throw new Fault("PointInTimeRestoreNotEnabled", "Point-in-time restore is not enabled for "
          + source.get("DBInstanceIdentifier") + ": its backup retention period is 0.");
    }
    boolean latest = "true".equals(form.get("UseLatestRestorableTime"));
    Instant restoreTime = time(form, "RestoreTime");
    if (latest == (restoreTime != null)) {
      throw new Fault("InvalidParameterCombination", "Exactly one of RestoreTime and UseLatestRestorableTime is needed.");
    }
    // RDS caps the restore time at the source's LatestRestorableTime, which trails the present by
    // some minutes; here any instant from one second before the source was created up to now
    // passes.
    if (restoreTime != null && (restoreTime.isAfter(Instant.now())
        || restoreTime.isBefore(((Instant) source.get("InstanceCreateTime")).minus(Duration.ofSeconds(1))))) {
      throw new Fault("InvalidRestoreFault", "The restore time " + restoreTime + " is outside the restorable window.");
    }
    Map<String, String> values = new LinkedHashMap<>(form);
    values.putIfAbsent("BackupRetentionPeriod", String.valueOf(source.get("BackupRetentionPeriod")));
    Map<String, Object> instance = newInstance(id, form.getOrDefault("DBInstanceClass", (String) source.get("DBInstanceClass")),
                                               form.getOrDefault("Engine", (String) source.get("Engine")), values, source);
    instances.put(id, instance);
    event(id, "db-instance", "creation", "Restored from " + source.get("DBInstanceIdentifier") + " to "
        + (latest ? "the latest restorable time" : restoreTime));
    return answer(instance, "creating", "available");
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> createReadReplica(Map<String, String> form) throws Fault {
    String id = required(form, "DBInstanceIdentifier");
    Map<String, Object> source = instance(required(form, "SourceDBInstanceIdentifier"));
    if (!"available".equals(source.get("DBInstanceStatus"))) {
      throw new Fault("InvalidDBInstanceState", "Source instance " + source.get("DBInstanceIdentifier")
          + " is not available.");
    }
    absent(id);
    Map<String, String> values = new LinkedHashMap<>(form);
    values.put("BackupRetentionPeriod", "0");
    Map<String, Object> instance = newInstance(id, form.getOrDefault("DBInstanceClass", (String) source.get("DBInstanceClass")),
                                               (String) source.get("Engine"), values, source);
    instance.put("ReadReplicaSourceDBInstanceIdentifier", source.get("DBInstanceIdentifier"));
    ((List<String>) source.get("ReadReplicaDBInstanceIdentifiers")).add(id);
    instances.put(id, instance);
    event(id, "db-instance", "read replica", "Read replica of " + source.get("DBInstanceIdentifier") + " created");
    return answer(instance, "creating", "available");
  }

  private Map<String, Object> takeSnapshot(Map<String, Object> instance, String id, String type) throws Fault {
    if (snapshots.containsKey(id)) {
      throw new Fault("DBSnapshotAlreadyExists", "Cannot create the snapshot because a snapshot with the identifier "
          + id + " already exists.");
    }
    Map<String, Object> endpoint = (Map<String, Object>) instance.get("Endpoint");
    Map<String, Object> snapshot = map("DBSnapshotIdentifier", id,
                                       "DBInstanceIdentifier", instance.get("DBInstanceIdentifier"),
                                       "SnapshotCreateTime", Instant.now().truncatedTo(ChronoUnit.MILLIS),
                                       "Engine", instance.get("Engine"),
                                       "AllocatedStorage", instance.get("AllocatedStorage"), "Status", "available",
                                       "Port", endpoint.get("Port"), "AvailabilityZone", instance.get("AvailabilityZone"),
                                       "InstanceCreateTime", instance.get("InstanceCreateTime"),
                                       "MasterUsername", instance.get("MasterUsername"),
                                       "EngineVersion", instance.get("EngineVersion"),
                                       "LicenseModel", instance.get("LicenseModel"), "SnapshotType", type,
                                       "Iops", instance.get("Iops"), "PercentProgress", 100,
                                       "StorageType", instance.get("StorageType"),
                                       "Encrypted", instance.get("StorageEncrypted"),
                                       "DBSnapshotArn", ARN + "snapshot:" + id,
                                       "IAMDatabaseAuthenticationEnabled", instance.get("IAMDatabaseAuthenticationEnabled"));
    snapshots.put(id, snapshot);
    event(id, "db-snapshot", "creation", "Snapshot of " + instance.get("DBInstanceIdentifier") + " created");
    return snapshot;
  }

  private Map<String, Object> createDBSnapshot(Map<String, String> form) throws Fault {
    Map<String, Object> instance = instance(required(form, "DBInstanceIdentifier"));
    String id = required(form, "DBSnapshotIdentifier");
    if (!"available".equals(instance.get("DBInstanceStatus"))) {
      throw new Fault("InvalidDBInstanceState", "Cannot snapshot instance " + instance.get("DBInstanceIdentifier")
          + ": it is " + instance.get("DBInstanceStatus") + ".");
    }
    // The stored snapshot is available with 100 percent at once, and only this reply shows
    // creating at 0 percent, whereas RDS stays in creating while the copy is made.
    Map<String, Object> answer = new LinkedHashMap<>(takeSnapshot(instance, id, "manual"));
    answer.put("Status", "creating");
    answer.put("PercentProgress", 0);
    return answer;
  }

  private Map<String, Object> deleteDBSnapshot(Map<String, String> form) throws Fault {
    Map<String, Object> snapshot = snapshot(required(form, "DBSnapshotIdentifier"));
    snapshots.remove(snapshot.get("DBSnapshotIdentifier"));
    event((String) snapshot.get("DBSnapshotIdentifier"), "db-snapshot", "deletion", "Snapshot deleted");
    Map<String, Object> answer = new LinkedHashMap<>(snapshot);
    answer.put("Status", "deleted");
    return answer;
  }

  private Map<String, Object> modifyDBSnapshot(Map<String, String> form) throws Fault {
    Map<String, Object> snapshot = snapshot(required(form, "DBSnapshotIdentifier"));
    if (form.containsKey("EngineVersion")) {
      snapshot.put("EngineVersion", form.get("EngineVersion"));
    }
    event((String) snapshot.get("DBSnapshotIdentifier"), "db-snapshot", "notification", "Snapshot modified");
    return snapshot;
  }

  private Map<String, Object> describeDBSnapshots(Map<String, String> form) throws Fault {
    String id = form.get("DBSnapshotIdentifier");
    if (id != null) {
      snapshot(id);
    }
    String instanceId = form.get("DBInstanceIdentifier");
    String type = form.get("SnapshotType");
    Predicate<Map<String, Object>> matching = filters(form, Map.of("db-instance-id", "DBInstanceIdentifier",
                                                                   "db-snapshot-id", "DBSnapshotIdentifier",
                                                                   "snapshot-type", "SnapshotType", "engine", "Engine"));
    List<Map<String, Object>> found = new ArrayList<>();
    for (Map<String, Object> snapshot : snapshots.values()) {
      if ((id == null || id.equals(snapshot.get("DBSnapshotIdentifier")))
          && (instanceId == null || instanceId.equals(snapshot.get("DBInstanceIdentifier")))
          && (type == null || type.equals(snapshot.get("SnapshotType"))) && matching.test(snapshot)) {
        found.add(snapshot);
      }
    }
    return page(form, "DBSnapshots", found);
  }

  private Map<String, Object> describeEvents(Map<String, String> form) {
    Instant end = form.containsKey("EndTime") ? time(form, "EndTime") : Instant.now();
    Instant start = form.containsKey("StartTime") ? time(form, "StartTime")
        : end.minus(Duration.ofMinutes(integer(form, "Duration", 60)));
    List<String> categories = list(form, "EventCategories.EventCategory");
    List<Map<String, Object>> found = new ArrayList<>();
    for (Map<String, Object> event : events) {
      Instant date = (Instant) event.get("Date");
      if (!date.isBefore(start) && !date.isAfter(end)
          && (!form.containsKey("SourceIdentifier") || form.get("SourceIdentifier").equals(event.get("SourceIdentifier")))
          && (!form.containsKey("SourceType") || form.get("SourceType").equals(event.get("SourceType")))
          && (categories.isEmpty() || categories.stream().anyMatch(((List<?>) event.get("EventCategories"))::contains))) {
        found.add(event);
      }
    }
    return page(form, "Events", found);
  }

  private void offering(String id, String instanceClass, int years, double fixed, double usage, String product,
                        String type, boolean multiAZ) {
    offerings.put(id, map("ReservedDBInstancesOfferingId", id, "DBInstanceClass", instanceClass,
                          "Duration", years * 31536000, "FixedPrice", fixed, "UsagePrice", usage, "CurrencyCode", "USD",
                          "ProductDescription", product, "OfferingType", type, "MultiAZ", multiAZ));
  }

  /** Filters on the reservation fields both describe actions share; Duration in years or seconds. */
  private static boolean matches(Map<String, String> form, Map<String, Object> entry) {
    String duration = form.get("Duration");
    if (duration != null && !duration.equals(String.valueOf(entry.get("Duration")))
        && !String.valueOf(Integer.parseInt(duration) * 31536000).equals(String.valueOf(entry.get("Duration")))) {
      return false;
    }
    for (String name : new String[] {"ReservedDBInstancesOfferingId", "DBInstanceClass", "ProductDescription",
        "OfferingType", "MultiAZ"}) {
      if (form.containsKey(name) && !form.get(name).equals(String.valueOf(entry.get(name)))) {
        return false;
      }
    }
    return true;
  }

  private Map<String, Object> describeOfferings(Map<String, String> form) throws Fault {
    String id = form.get("ReservedDBInstancesOfferingId");
    if (id != null && !offerings.containsKey(id)) {
      throw new Fault("ReservedDBInstancesOfferingNotFound", "Specified offering does not exist: " + id);
    }
    List<Map<String, Object>> found = new ArrayList<>();
    for (Map<String, Object> offering : offerings.values()) {
      if (matches(form, offering)) {
        found.add(offering);
      }
    }
    return page(form, "ReservedDBInstancesOfferings", found);
  }

  private Map<String, Object> purchase(Map<String, String> form) throws Fault {
    String offeringId = required(form, "ReservedDBInstancesOfferingId");
    Map<String, Object> offering = offerings.get(offeringId);
    if (offering == null) {
      throw new Fault("ReservedDBInstancesOfferingNotFound", "Specified offering does not exist: " + offeringId);
    }
    String id = form.getOrDefault("ReservedDBInstanceId", "ri-" + UUID.randomUUID().toString().substring(0, 8));
    if (reserved.containsKey(id)) {
      throw new Fault("ReservedDBInstanceAlreadyExists", "Reservation " + id + " already exists.");
    }
    Map<String, Object> reservation = map("ReservedDBInstanceId", id, "ReservedDBInstancesOfferingId", offeringId,
                                          "DBInstanceClass", offering.get("DBInstanceClass"),
                                          "StartTime", Instant.now().truncatedTo(ChronoUnit.MILLIS),
                                          "Duration", offering.get("Duration"), "FixedPrice", offering.get("FixedPrice"),
                                          "UsagePrice", offering.get("UsagePrice"), "CurrencyCode", "USD",
                                          "DBInstanceCount", integer(form, "DBInstanceCount", 1),
                                          "ProductDescription", offering.get("ProductDescription"),
                                          "OfferingType", offering.get("OfferingType"), "MultiAZ", offering.get("MultiAZ"),
                                          "State", "active", "ReservedDBInstanceArn", ARN + "ri:" + id);
    reserved.put(id, reservation);
    // The stored reservation is active immediately and only the reply says payment-pending, while
    // RDS keeps the reservation pending until payment clears.
    Map<String, Object> answer = new LinkedHashMap<>(reservation);
    answer.put("State", "payment-pending");
    return answer;
  }

  private Map<String, Object> describeReserved(Map<String, String> form) throws Fault {
    String id = form.get("ReservedDBInstanceId");
    if (id != null && !reserved.containsKey(id)) {
      throw new Fault("ReservedDBInstanceNotFound", "Reserved DB instance " + id + " not found.");
    }
    List<Map<String, Object>> found = new ArrayList<>();
    for (Map<String, Object> reservation : reserved.values()) {
      if ((id == null || id.equals(reservation.get("ReservedDBInstanceId"))) && matches(form, reservation)) {
        found.add(reservation);
      }
    }
    return page(form, "ReservedDBInstances", found);
  }
}
