package org.mule.extension.rds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import host.Runner;
import local.rds.RdsServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.rds.api.error.RDSErrorType;
import org.mule.extension.rds.api.model.DBInstance;
import org.mule.extension.rds.api.model.DBSnapshot;
import org.mule.extension.rds.api.model.DescribeDBInstancesResult;
import org.mule.extension.rds.api.model.DescribeDBSnapshotsResult;
import org.mule.extension.rds.api.model.DescribeEventsResult;
import org.mule.extension.rds.api.model.DescribeReservedDBInstancesOfferingsResult;
import org.mule.extension.rds.api.model.DescribeReservedDBInstancesResult;
import org.mule.extension.rds.api.model.ReservedDBInstance;
import org.mule.extension.rds.internal.RDSExtension;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;

/** Every RDS job through the runner, against the stand-in RDS server started on a free port. */
class RDSOperationsTest {

  private static final Properties CONFIG = new Properties();

  @BeforeAll
  static void server() throws Exception {
    RdsServer server = RdsServer.start(0);
    Path regions = Files.createTempFile("local-regions", ".xml");
    Files.writeString(regions, Files.readString(Paths.get("local-regions.xml"))
        .replace("127.0.0.1:8002", "127.0.0.1:" + server.port()));
    regions.toFile().deleteOnExit();
    CONFIG.putAll(Runner.load(Paths.get("example.properties")));
    CONFIG.setProperty("system.com.amazonaws.regions.RegionUtils.fileOverride", regions.toString());
  }

  @SuppressWarnings("unchecked")
  private static <T> T run(String operation, Object... parameters) throws Exception {
    Map<String, Object> values = new HashMap<>();
    for (int i = 0; i < parameters.length; i += 2) {
      values.put((String) parameters[i], parameters[i + 1]);
    }
    return (T) Runner.run(RDSExtension.class, CONFIG, operation, values);
  }

  private static String create(String prefix, Object... more) throws Exception {
    String id = prefix + "-" + System.nanoTime();
    Object[] parameters = {"dbInstanceIdentifier", id, "dbInstanceClass", "db.t3.micro", "engine", "mysql",
        "masterUsername", "admin", "masterUserPassword", "secret123"};
    Object[] all = new Object[parameters.length + more.length];
    System.arraycopy(parameters, 0, all, 0, parameters.length);
    System.arraycopy(more, 0, all, parameters.length, more.length);
    DBInstance created = run("createDbInstance", all);
    assertEquals("creating", created.getDbInstanceStatus());
    return id;
  }

  private static String status(String id) throws Exception {
    DescribeDBInstancesResult found = run("describeDbInstances", "dbInstanceIdentifier", id);
    return found.getDbInstances().get(0).getDbInstanceStatus();
  }

  private static RDSErrorType failure(String operation, Object... parameters) {
    return (RDSErrorType) assertThrows(ModuleException.class, () -> run(operation, parameters)).getType();
  }

  @Test
  void createDbInstance() throws Exception {
    String id = create("created", "tags", "[{\"key\":\"env\",\"value\":\"dev\"}]", "port", "3307");
    DBInstance described = ((DescribeDBInstancesResult) run("describeDbInstances", "dbInstanceIdentifier", id))
        .getDbInstances().get(0);
    assertEquals("available", described.getDbInstanceStatus());
    assertEquals(3307, described.getEndpoint().getPort());
    assertEquals(RDSErrorType.DB_INSTANCE_ALREADY_EXISTS, failure("createDbInstance", "dbInstanceIdentifier", id,
                                                                    "dbInstanceClass", "db.t3.micro", "engine", "mysql"));
  }

  @Test
  void describeDbInstancesByFilter() throws Exception {
    for (int i = 0; i < 3; i++) {
      create("paged");
    }
    DescribeDBInstancesResult found = run("describeDbInstances",
                                          "filters", "[{\"name\":\"engine\",\"values\":[\"mysql\"]}]");
    assertTrue(found.getDbInstances().size() >= 3);
    assertNull(found.getMarker());
    assertEquals(RDSErrorType.DB_INSTANCE_NOT_FOUND, failure("describeDbInstances", "dbInstanceIdentifier", "missing"));
  }

  @Test
  void stopAndStartDbInstance() throws Exception {
    String id = create("stopped");
    assertEquals("stopping", ((DBInstance) run("stopDbInstance", "dbInstanceIdentifier", id)).getDbInstanceStatus());
    assertEquals("stopped", status(id));
    assertEquals(RDSErrorType.INVALID_DB_INSTANCE_STATE, failure("stopDbInstance", "dbInstanceIdentifier", id));
    assertEquals("starting", ((DBInstance) run("startDbInstance", "dbInstanceIdentifier", id)).getDbInstanceStatus());
    assertEquals("available", status(id));
  }

  @Test
  void rebootDbInstance() throws Exception {
    String id = create("rebooted");
    assertEquals("rebooting", ((DBInstance) run("rebootDbInstance", "dbInstanceIdentifier", id)).getDbInstanceStatus());
    assertEquals(RDSErrorType.UNKNOWN, failure("rebootDbInstance", "dbInstanceIdentifier", id, "forceFailover", true));
  }

  @Test
  void modifyDbInstanceNowOrLater() throws Exception {
    String id = create("modified");
    DBInstance later = run("modifyDbInstance", "dbInstanceIdentifier", id, "dbInstanceClass", "db.t3.small");
    assertEquals("db.t3.small", later.getPendingModifiedValues().getDbInstanceClass());
    DBInstance now = run("modifyDbInstance", "dbInstanceIdentifier", id, "allocatedStorage", 50, "applyImmediately", true);
    assertEquals(50, now.getAllocatedStorage());
  }

  @Test
  void deleteDbInstance() throws Exception {
    String id = create("deleted");
    assertEquals(RDSErrorType.UNKNOWN, failure("deleteDbInstance", "dbInstanceIdentifier", id));
    DBInstance deleted = run("deleteDbInstance", "dbInstanceIdentifier", id, "finalDbSnapshotIdentifier", id + "-final");
    assertEquals("deleting", deleted.getDbInstanceStatus());
    assertEquals(RDSErrorType.DB_INSTANCE_NOT_FOUND, failure("startDbInstance", "dbInstanceIdentifier", id));
    assertEquals(id, ((DescribeDBSnapshotsResult) run("describeDbSnapshots", "dbSnapshotIdentifier", id + "-final"))
        .getDbSnapshots().get(0).getDbInstanceIdentifier());
  }

  @Test
  void createDbInstanceReadReplica() throws Exception {
    String source = create("source");
    DBInstance replica = run("createDbInstanceReadReplica", "dbInstanceIdentifier", source + "-replica",
                             "sourceDbInstanceIdentifier", source);
    assertEquals(source, replica.getReadReplicaSourceDBInstanceIdentifier());
    assertEquals(List.of(source + "-replica"),
                 ((DescribeDBInstancesResult) run("describeDbInstances", "dbInstanceIdentifier", source)).getDbInstances()
                     .get(0).getReadReplicaDBInstanceIdentifiers());
  }

  @Test
  void snapshotsCreateDescribeModifyAndDelete() throws Exception {
    String id = create("snapped");
    DBSnapshot created = run("createDbSnapshot", "dbInstanceIdentifier", id, "dbSnapshotIdentifier", id + "-s1");
    assertEquals("creating", created.getStatus());
    assertEquals(RDSErrorType.DB_SNAPSHOT_ALREADY_EXISTS,
                 failure("createDbSnapshot", "dbInstanceIdentifier", id, "dbSnapshotIdentifier", id + "-s1"));
    DescribeDBSnapshotsResult described = run("describeDbSnapshots", "dbInstanceIdentifier", id);
    assertEquals("available", described.getDbSnapshots().get(0).getStatus());
    assertEquals("8.0.40", ((DBSnapshot) run("modifyDbSnapshot", "dbSnapshotIdentifier", id + "-s1",
                                             "engineVersion", "8.0.40")).getEngineVersion());
    assertEquals("deleted", ((DBSnapshot) run("deleteDbSnapshot", "dbSnapshotIdentifier", id + "-s1")).getStatus());
    assertEquals(RDSErrorType.DB_SNAPSHOT_NOT_FOUND, failure("deleteDbSnapshot", "dbSnapshotIdentifier", id + "-s1"));
  }

  @Test
  void describeDbSnapshotsMergesPagesOfTwenty() throws Exception {
    String id = create("many");
    for (int i = 0; i < 21; i++) {
      run("createDbSnapshot", "dbInstanceIdentifier", id, "dbSnapshotIdentifier", id + "-" + i);
    }
    assertEquals(21, ((DescribeDBSnapshotsResult) run("describeDbSnapshots", "dbInstanceIdentifier", id))
        .getDbSnapshots().size());
  }

  @Test
  void restoreDbInstanceFromDbSnapshot() throws Exception {
    String id = create("origin", "allocatedStorage", 30);
    run("createDbSnapshot", "dbInstanceIdentifier", id, "dbSnapshotIdentifier", id + "-snap");
    DBInstance restored = run("restoreDbInstanceFromDbSnapshot", "dbInstanceIdentifier", id + "-restored",
                              "dbSnapshotIdentifier", id + "-snap", "dbInstanceClass", "db.t3.micro");
    assertEquals(30, restored.getAllocatedStorage());
    assertEquals(RDSErrorType.DB_SNAPSHOT_NOT_FOUND, failure("restoreDbInstanceFromDbSnapshot", "dbInstanceIdentifier",
                                                             id + "-other", "dbSnapshotIdentifier", "missing"));
  }

  @Test
  void restoreDbInstanceToPointInTime() throws Exception {
    String id = create("timed");
    DBInstance restored = run("restoreDbInstanceToPointInTime", "sourceDbInstanceIdentifier", id,
                              "targetDbInstanceIdentifier", id + "-latest", "useLatestRestorableTime", true);
    assertEquals(id + "-latest", restored.getDbInstanceIdentifier());
    String unbacked = create("unbacked", "backupRetentionPeriod", 0);
    assertEquals(RDSErrorType.POINT_IN_TIME_RESTORE_NOT_ENABLED,
                 failure("restoreDbInstanceToPointInTime", "sourceDbInstanceIdentifier", unbacked,
                         "targetDbInstanceIdentifier", unbacked + "-r", "useLatestRestorableTime", true));
    assertEquals(RDSErrorType.INVALID_RESTORE,
                 failure("restoreDbInstanceToPointInTime", "sourceDbInstanceIdentifier", id,
                         "targetDbInstanceIdentifier", id + "-future", "restoreTime", "2999-01-01T00:00:00"));
  }

  @Test
  void describeEvents() throws Exception {
    String id = create("evented");
    run("rebootDbInstance", "dbInstanceIdentifier", id);
    DescribeEventsResult events = run("describeEvents", "sourceIdentifier", id, "sourceType", "db-instance");
    assertEquals(List.of("DB instance created", "DB instance restarted"),
                 events.getEvents().stream().map(e -> e.getMessage()).collect(Collectors.toList()));
  }

  @Test
  void reservedOfferingsPurchaseAndReservations() throws Exception {
    DescribeReservedDBInstancesOfferingsResult offerings = run("describeReservedDbInstancesOfferings",
                                                               "dbInstanceClass", "db.t3.micro", "duration", "1");
    String offering = offerings.getReservedDBInstancesOfferings().get(0).getReservedDBInstancesOfferingId();
    String reservation = "ri-" + System.nanoTime();
    ReservedDBInstance bought = run("purchaseReservedDbInstancesOffering", "reservedDbInstancesOfferingId", offering,
                                    "reservedDbInstanceId", reservation, "dbInstanceCount", 2);
    assertEquals("payment-pending", bought.getState());
    DescribeReservedDBInstancesResult reserved = run("describeReservedDbInstances", "reservedDbInstanceId", reservation);
    assertEquals("active", reserved.getReservedDBInstances().get(0).getState());
    assertEquals(2, reserved.getReservedDBInstances().get(0).getDbInstanceCount());
    assertEquals(RDSErrorType.RESERVED_DB_INSTANCES_OFFERING_NOT_FOUND,
                 failure("purchaseReservedDbInstancesOffering", "reservedDbInstancesOfferingId", "missing"));
  }

  @Test
  void blankKeysAreRefusedBeforeAnyCall() {
    Properties blank = new Properties();
    blank.putAll(CONFIG);
    blank.setProperty("secretKey", " ");
    ConnectionException refused = assertThrows(ConnectionException.class, () -> Runner.run(RDSExtension.class, blank,
        "describeDbInstances", Map.of()));
    assertEquals("Access Key or Secret Key is blank", refused.getMessage());
  }
}
