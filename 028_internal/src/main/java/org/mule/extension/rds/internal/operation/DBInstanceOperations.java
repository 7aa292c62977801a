package org.mule.extension.rds.internal.operation;

import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import org.mule.extension.rds.api.attributes.RequestIDAttribute;
import org.mule.extension.rds.api.model.DBInstance;
import org.mule.extension.rds.api.model.Filter;
import org.mule.extension.rds.api.model.Tag;
import org.mule.extension.rds.internal.config.RDSConfiguration;
import org.mule.extension.rds.internal.connection.RDSConnection;
import org.mule.extension.rds.internal.error.RDSErrorTypeProvider;
import org.mule.extension.rds.internal.operation.group.MonitoringParameterGroup;
import org.mule.extension.rds.internal.operation.group.dbinstance.CreationDBInstanceParameterGroup;
import org.mule.extension.rds.internal.operation.group.dbinstance.ModificationDBInstanceParameterGroup;
import org.mule.extension.rds.internal.operation.group.security.CreationSecurityParameterGroup;
import org.mule.extension.rds.internal.operation.group.security.ModificationSecurityParameterGroup;
import org.mule.extension.rds.internal.operation.group.security.SecurityParameterGroup;
import org.mule.extension.rds.internal.operation.group.storage.CreationStorageAndMaintenanceParameterGroup;
import org.mule.extension.rds.internal.operation.group.storage.ModificationStorageAndMaintenanceParameterGroup;
import org.mule.extension.rds.internal.operation.group.storage.StorageParameterGroup;
import org.mule.extension.rds.internal.operation.paging.DescribeDBInstancesPagingProvider;
import org.mule.extension.rds.internal.service.DBInstanceService;
import org.mule.extension.rds.internal.service.DBInstanceServiceImpl;
import org.mule.extension.rds.internal.util.RDSModelFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

@Throws(RDSErrorTypeProvider.class)
public class DBInstanceOperations extends RDSOperations<DBInstanceService> {

  /**
   * The operations that use newExecutionBuilder obtain their service through this constructor
   * reference. The restore and replica operations below instead construct DBInstanceServiceImpl
   * themselves from the same config and connection.
   */
  public DBInstanceOperations() {
    super(DBInstanceServiceImpl::new);
  }

  /**
   * Creates a new DB instance.
   * <p>
   * For the details of each parameter please refer to the AWS RDS API documentation.
   *
   * @param config the RDS configuration instance
   * @param client an RDS client instance.
   * @param storageAndMaintenanceParameterGroup contains those parameters regarding establishing a database storage
   * @param securityParameterGroup parameters regarding security settings
   * @param monitoringParameterGroup parameters that sets the instance's monitoring settings
   * @param dbInstanceParameterGroup contains the actual arguments of the operation
   * @return {@link DBInstance} metadata.
   */
  public DBInstance createDbInstance(@Config RDSConfiguration config,
                                     @Connection RDSConnection client,
                                     @ParameterGroup(name = "Storage and Maintenance") CreationStorageAndMaintenanceParameterGroup storageAndMaintenanceParameterGroup,
                                     @ParameterGroup(name = "Security") CreationSecurityParameterGroup securityParameterGroup,
                                     @ParameterGroup(name = "Monitoring") MonitoringParameterGroup monitoringParameterGroup,
                                     @ParameterGroup(name = "DB Instance") CreationDBInstanceParameterGroup dbInstanceParameterGroup) {

    // Each value reaches the lambda untyped and is cast back by position. Keep the lambda's
    // parameters and the withParam calls in the same order. Because every group has a distinct
    // type, swapping two withParam lines still compiles but throws a ClassCastException when the
    // operation runs.
    return newExecutionBuilder(config, client)
        .execute((service, storageAndMaintenance, security, monitoring, dbInstance) -> service
            .createDbInstance((CreationStorageAndMaintenanceParameterGroup) storageAndMaintenance,
                              (CreationSecurityParameterGroup) security,
                              (MonitoringParameterGroup) monitoring,
                              (CreationDBInstanceParameterGroup) dbInstance))
        .withParam(storageAndMaintenanceParameterGroup)
        .withParam(securityParameterGroup)
        .withParam(monitoringParameterGroup)
        .withParam(dbInstanceParameterGroup);
  }

  /**
   * Modifies settings for a DB instance.
   * <p>
   * For the details of each parameter please refer to the AWS RDS API documentation.
   *
   * @param config the RDS configuration instance
   * @param client an RDS client instance.
   * @param storageAndMaintenanceParameterGroup contains those parameters regarding establishing a database storage
   * @param securityParameterGroup parameters regarding security settings
   * @param monitoringParameterGroup parameters that sets the instance's monitoring settings
   * @param dbInstanceParameterGroup contains the actual arguments of the operation
   * @return {@link DBInstance} metadata.
   */
  public DBInstance modifyDbInstance(@Config RDSConfiguration config,
                                     @Connection RDSConnection client,
                                     @ParameterGroup(name = "Storage and Maintenance") ModificationStorageAndMaintenanceParameterGroup storageAndMaintenanceParameterGroup,
                                     @ParameterGroup(name = "Security") ModificationSecurityParameterGroup securityParameterGroup,
                                     @ParameterGroup(name = "Monitoring") MonitoringParameterGroup monitoringParameterGroup,
                                     @ParameterGroup(name = "DB Instance") ModificationDBInstanceParameterGroup dbInstanceParameterGroup) {

    // This has the same positional contract as createDbInstance, but with the Modification group
    // types. Only MonitoringParameterGroup is common to both, so copying a cast between the two
    // operations compiles and fails only at run time.
    return newExecutionBuilder(config, client)
        .execute((service, storageAndMaintenance, security, monitoring, dbInstance) -> service
            .modifyDbInstance((ModificationStorageAndMaintenanceParameterGroup) storageAndMaintenance,
                              (ModificationSecurityParameterGroup) security,
                              (MonitoringParameterGroup) monitoring,
                              (ModificationDBInstanceParameterGroup) dbInstance))
        .withParam(storageAndMaintenanceParameterGroup)
        .withParam(securityParameterGroup)
        .withParam(monitoringParameterGroup)
        .withParam(dbInstanceParameterGroup);
  }

  /**
   * Deletes a previously provisioned DB instance.
   * <p>
   * If {@code skipFinalSnapshot} is disabled, make sure {@code finalDbSnapshotIdentifier} is specified.
   *
   * @param config the RDS configuration instance
   * @param client an RDS client instance.
   * @param dbInstanceIdentifier identifies the name of the instance that will be deleted. Must match an existing database
   *        instance name.
   * @param finalDbSnapshotIdentifier identifies the name for the newly created database snapshot before deleting the instance.
   * @param skipFinalSnapshot whether to skip creating a final DB snapshot before the instance is deleted.
   * @return {@link DBInstance} metadata.
   */
  public DBInstance deleteDbInstance(@Config RDSConfiguration config,
                                     @Connection RDSConnection client,
                                     @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                     @DisplayName("Final DB Snapshot Identifier") @Optional String finalDbSnapshotIdentifier,
                                     @DisplayName("Skip Final Snapshot") @Optional boolean skipFinalSnapshot) {

    // skipFinalSnapshot is a primitive, so it cannot be null. When omitted it is false and is
    // autoboxed by withParam, which means the Boolean cast never sees null.
    // finalDbSnapshotIdentifier may be null. The pair is not checked here, so an invalid
    // combination is sent as given and left for RDS to reject.
    return newExecutionBuilder(config, client)
        .execute((service, instanceIdentifier, finalSnapshotIdentifier, skipSnapshot) -> service
            .deleteDBInstance((String) instanceIdentifier,
                              (String) finalSnapshotIdentifier,
                              (Boolean) skipSnapshot))
        .withParam(dbInstanceIdentifier)
        .withParam(finalDbSnapshotIdentifier)
        .withParam(skipFinalSnapshot);
  }

  /**
   * Starts an Amazon RDS DB instance that was stopped.
   *
   * @param config the RDS configuration instance
   * @param client an RDS client instance.
   * @param dbInstanceIdentifier identifies the name of the instance that will be started.
   * @return {@link DBInstance} metadata.
   */
  public DBInstance startDbInstance(@Config RDSConfiguration config,
                                    @Connection RDSConnection client,
                                    @DisplayName("DB Instance Identifier") String dbInstanceIdentifier) {
    // Exactly one withParam call feeds the single String cast in the lambda. An empty or unknown
    // identifier is not checked here and is left for RDS to reject.
    return newExecutionBuilder(config, client)
        .execute((service, instanceIdentifier) -> service.startDBInstance((String) instanceIdentifier))
        .withParam(dbInstanceIdentifier);

  }

  /**
   * Stops an Amazon RDS DB instance.
   *
   * @param config the RDS configuration instance
   * @param client an RDS client instance.
   * @param dbInstanceIdentifier identifies the name of the instance that will be stopped.
   * @param dbSnapshotIdentifier the identifier of a DB snapshot to create before the instance is stopped.
   * @return {@link DBInstance} metadata.
   */
  public DBInstance stopDbInstance(@Config RDSConfiguration config,
                                   @Connection RDSConnection client,
                                   @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                   @DisplayName("DB Snapshot Identifier") @Optional String dbSnapshotIdentifier) {
    // Both values are Strings, so swapping the two withParam calls would neither fail to compile
    // nor throw. It would send the snapshot name as the instance identifier. dbSnapshotIdentifier
    // may be null, and the String cast accepts null.
    return newExecutionBuilder(config, client)
        .execute((service, instanceIdentifier, snapshotIdentifier) -> service
            .stopDBInstance((String) instanceIdentifier,
                            (String) snapshotIdentifier))
        .withParam(dbInstanceIdentifier)
        .withParam(dbSnapshotIdentifier);
  }

  /**
   * Reboots a DB instance, optionally conducting the reboot with a failover.
   *
   * @param config the RDS configuration instance
   * @param client an RDS client instance.
   * @param dbInstanceIdentifier identifies the name of the instance that will be rebooted.
   * @param forceFailover whether the reboot is conducted through a failover.
   * @return {@link DBInstance} metadata.
   */
  public DBInstance rebootDbInstance(@Config RDSConfiguration config,
                                     @Connection RDSConnection client,
                                     @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                     @DisplayName("Force Failover") @Optional boolean forceFailover) {
    // forceFailover is a primitive and is false when omitted, so a plain reboot is the default.
    // RDS accepts a forced failover only for Multi-AZ instances, and that is not checked here.
    return newExecutionBuilder(config, client)
        .execute((service, instanceIdentifier, failover) -> service
            .rebootDBInstance((String) instanceIdentifier,
                              (Boolean) failover))
        .withParam(dbInstanceIdentifier)
        .withParam(forceFailover);
  }

  /**
   * Returns information about provisioned RDS instances.
   * <p>
   * If {@code dbInstanceIdentifier} is specified, only the information about the specified DB instance is returned.
   *
   * @param dbInstanceIdentifier the identifier of the DB instance to describe.
   * @param filters filters to eliminate unmatched results from the returned list.
   * @return a paged list of {@link DBInstance} metadata.
   */
  public PagingProvider<RDSConnection, Result<DBInstance, RequestIDAttribute>> describeDbInstances(@DisplayName("DB Instance Identifier") @Optional String dbInstanceIdentifier,
                                                                                                  @Optional Collection<Filter> filters) {
    // This operation takes neither config nor connection. The request is built once here, and the
    // paging provider receives the connection each time it fetches a page. A null
    // dbInstanceIdentifier leaves the field unset, so all instances are described, narrowed only
    // by the filters.
    return new DescribeDBInstancesPagingProvider(new DescribeDBInstancesRequest().withDBInstanceIdentifier(dbInstanceIdentifier)
        .withFilters(RDSModelFactory.unWrapFilterList(filters)));
  }

  /**
   * Creates a new DB instance from a DB snapshot.
   *
   * @param config the RDS configuration instance
   * @param connection an RDS client instance.
   * @param dbInstanceIdentifier the identifier for the DB instance created from the DB snapshot.
   * @param dbSnapshotIdentifier the identifier of the DB snapshot to restore from.
   * @param multiAZ when it is enabled, it creates the restored database with a standby copy of the restored database in a
   *        different Availability Zone from the restored database. When it is disabled, it creates a Single-AZ DB instance.
   * @return {@link DBInstance} metadata.
   */
  public DBInstance restoreDbInstanceFromDbSnapshot(@Config RDSConfiguration config,
                                                    @Connection RDSConnection connection,
                                                    @ParameterGroup(name = "Storage and Maintenance") StorageParameterGroup storageParameterGroup,
                                                    @ParameterGroup(name = "Security") SecurityParameterGroup securityParameterGroup,
                                                    @DisplayName("Availability Zone") @Placement(order = 1) @Optional String availabilityZone,
                                                    @DisplayName("DB Instance Class") @Placement(order = 2) @Optional String dbInstanceClass,
                                                    @DisplayName("DB Instance Identifier") @Placement(order = 3) String dbInstanceIdentifier,
                                                    @DisplayName("DB Snapshot Identifier") @Placement(order = 4) String dbSnapshotIdentifier,
                                                    @DisplayName("DB Name") @Placement(order = 5) @Optional String dbName,
                                                    @Placement(order = 6) @Optional String domain,
                                                    @Placement(order = 7) @Optional String engine,
                                                    @DisplayName("IOPS") @Placement(order = 8) @Optional Integer iops,
                                                    @DisplayName("Multi AZ") @Placement(order = 9) @Optional(
                                                        defaultValue = "false") boolean multiAZ,
                                                    @DisplayName("Option Group Name") @Placement(order = 10) @Optional String optionGroupName,
                                                    @Placement(order = 11) @Optional Integer port,
                                                    @Placement(order = 12) @Optional List<Tag> tags) {

    // This bypasses the execution builder and calls the service directly. Arguments match the
    // service signature by position, not the @Placement order above. Many neighbours are Strings
    // or booleans of the same type, so a swap compiles silently. For example, dbInstanceIdentifier
    // must stay before dbSnapshotIdentifier. Storage and security values are read from their
    // groups here.
    return new DBInstanceServiceImpl(config, connection)
        .restoreDbInstanceFromDbSnapshot(storageParameterGroup.isAutoMinorVersionUpgrade(),
                                         availabilityZone,
                                         storageParameterGroup.isCopyTagsToSnapshot(),
                                         dbInstanceClass,
                                         dbInstanceIdentifier,
                                         dbSnapshotIdentifier,
                                         dbName,
                                         securityParameterGroup.getDbSubnetGroupName(),
                                         domain,
                                         securityParameterGroup.getDomainIAMRoleName(),
                                         securityParameterGroup.isEnableIAMDatabaseAuthentication(),
                                         engine,
                                         iops,
                                         securityParameterGroup.getLicenseModel(),
                                         multiAZ,
                                         optionGroupName,
                                         port,
                                         securityParameterGroup.isPubliclyAccessible(),
                                         storageParameterGroup.getStorageType(),
                                         tags,
                                         securityParameterGroup.getTdeCredentialArn(),
                                         securityParameterGroup.getTdeCredentialPassword());

  }

  /**
   * Restores a DB instance to an arbitrary point in time.
   *
   * @param config the RDS configuration instance
   * @param connection an RDS client instance.
   * @param restoreTime the point in time to restore to.
   * @param sourceDbInstanceIdentifier the identifier of the source DB instance to restore from.
   * @param targetDbInstanceIdentifier the identifier of the new DB instance to be created.
   * @param useLatestRestorableTime whether the DB instance is restored from the latest backup time.
   * @return {@link DBInstance} metadata.
   */
  public DBInstance restoreDbInstanceToPointInTime(@Config RDSConfiguration config, @Connection RDSConnection connection,
                                                   @ParameterGroup(name = "Storage and Maintenance") StorageParameterGroup storageParameterGroup,
                                                   @ParameterGroup(name = "Security") SecurityParameterGroup securityParameterGroup,
                                                   @DisplayName("Availability Zone") @Placement(order = 1) @Optional String availabilityZone,
                                                   @DisplayName("DB Instance Class") @Placement(order = 2) @Optional String dbInstanceClass,
                                                   @DisplayName("DB Name") @Placement(order = 3) @Optional String dbName,
                                                   @Placement(order = 4) @Optional String domain,
                                                   @Placement(order = 5) @Optional String engine,
                                                   @DisplayName("IOPS") @Placement(order = 6) @Optional Integer iops,
                                                   @DisplayName("Multi AZ") @Placement(order = 7) @Optional(
                                                       defaultValue = "false") boolean multiAZ,
                                                   @DisplayName("Option Group Name") @Placement(order = 8) @Optional String optionGroupName,
                                                   @Placement(order = 9) @Optional Integer port,
                                                   @DisplayName("Restore Time") @Placement(order = 10) @Optional LocalDateTime restoreTime,
                                                   @DisplayName("Source DB Instance Identifier") @Placement(
                                                       order = 11) String sourceDbInstanceIdentifier,
                                                   @Placement(order = 12) @Optional List<Tag> tags,
                                                   @DisplayName("Target DB Instance Identifier") @Placement(
                                                       order = 13) String targetDbInstanceIdentifier,
                                                   @DisplayName("Use Latest Restorable Time") @Placement(
                                                       order = 14) @Optional boolean useLatestRestorableTime) {

    // The positional rule of the snapshot restore applies here too, across 24 arguments whose
    // order differs from the @Placement order. restoreTime, sourceDbInstanceIdentifier and
    // targetDbInstanceIdentifier sit among same-typed neighbours, so a swap still compiles.
    // restoreTime and useLatestRestorableTime are forwarded without any check between them. RDS
    // rejects a request that sets both.
    return new DBInstanceServiceImpl(config, connection)
        .restoreDbInstanceToPointInTime(storageParameterGroup.isAutoMinorVersionUpgrade(),
                                        availabilityZone,
                                        storageParameterGroup.isCopyTagsToSnapshot(),
                                        dbInstanceClass,
                                        dbName,
                                        securityParameterGroup.getDbSubnetGroupName(),
                                        domain,
                                        securityParameterGroup.getDomainIAMRoleName(),
                                        securityParameterGroup.isEnableIAMDatabaseAuthentication(),
                                        engine,
                                        iops,
                                        securityParameterGroup.getLicenseModel(),
                                        multiAZ,
                                        optionGroupName,
                                        port,
                                        securityParameterGroup.isPubliclyAccessible(),
                                        restoreTime,
                                        sourceDbInstanceIdentifier,
                                        storageParameterGroup.getStorageType(),
                                        tags,
                                        targetDbInstanceIdentifier,
                                        securityParameterGroup.getTdeCredentialArn(),
                                        securityParameterGroup.getTdeCredentialPassword(),
                                        useLatestRestorableTime);
  }

  /**
   * Creates a new DB instance that acts as a Read Replica for an existing source DB instance.
   *
   * @param config the RDS configuration instance
   * @param connection an RDS client instance.
   * @param storageParameterGroup arguments modifying the instance configuration.
   * @param publiclyAccessible whether the DB instance is an Internet-facing instance. Disabled by default.
   * @param dbSubnetGroupName the name of a DB subnet group to associate with this DB instance.
   * @param monitoringParameterGroup arguments adjusting the RDS monitoring.
   * @param dbInstanceIdentifier the identifier of the DB instance that will act as a Read Replica.
   * @param sourceDbInstanceIdentifier the identifier of the DB instance that is to be replicated.
   * @param dbInstanceClass the compute and memory capacity of the read replica.
   * @param availabilityZone the Availability Zone (AZ) where the read replica will be created.
   * @param port the port number that the DB instance uses for connections.
   * @param iops the Provisioned IOPS (I/O operations per second) value.
   * @param optionGroupName the name of an option group to associate with this DB instance.
   * @param tags a set of tags to associate with the DB instance.
   * @param sourceRegion the region of the source DB instance.
   * @return the new DB instance replica.
   */
  public DBInstance createDbInstanceReadReplica(@Config RDSConfiguration config, @Connection RDSConnection connection,
                                                @ParameterGroup(name = "Storage and Maintenance") StorageParameterGroup storageParameterGroup,
                                                @DisplayName("Publicly Accessible") @Placement(tab = "Security",
                                                    order = 1) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                                @DisplayName("DB Subnet Group Name") @Placement(tab = "Security",
                                                    order = 2) @Optional String dbSubnetGroupName,
                                                @DisplayName("KMS Key ID") @Placement(tab = "Security", order = 3) @Optional String kmsKeyId,
                                                @DisplayName("Pre-Signed URL") @Placement(tab = "Security",
                                                    order = 4) @Optional String preSignedUrl,
                                                @DisplayName("Enable IAM Database Authentication") @Placement(tab = "Security",
                                                    order = 5) @Optional(
                                                        defaultValue = "false") boolean enableIamDatabaseAuthentication,
                                                @ParameterGroup(name = "Monitoring") MonitoringParameterGroup monitoringParameterGroup,
                                                @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                                @DisplayName("Source DB Instance Identifier") String sourceDbInstanceIdentifier,
                                                @DisplayName("DB Instance Class") @Placement(order = 1) @Optional String dbInstanceClass,
                                                @DisplayName("Availability Zone") @Placement(order = 2) @Optional String availabilityZone,
                                                @Placement(order = 3) @Optional Integer port,
                                                @DisplayName("IOPS") @Placement(order = 4) @Optional Integer iops,
                                                @DisplayName("Option Group Name") @Placement(order = 5) @Optional String optionGroupName,
                                                @Placement(order = 6) @Optional List<Tag> tags,
                                                @DisplayName("Source Region") @Placement(order = 7) @Optional String sourceRegion) {
    // Here the security values are single parameters on a Security tab rather than a
    // SecurityParameterGroup. Monitoring values are read from their group. Arguments match the
    // service signature by position: dbInstanceIdentifier must precede sourceDbInstanceIdentifier,
    // and swapping these two Strings would still compile. kmsKeyId, preSignedUrl, sourceRegion and
    // the other optional values may be null.
    return new DBInstanceServiceImpl(config, connection)
        .createDBInstanceReadReplica(dbInstanceIdentifier,
                                     sourceDbInstanceIdentifier,
                                     dbInstanceClass,
                                     availabilityZone,
                                     port,
                                     storageParameterGroup.isAutoMinorVersionUpgrade(),
                                     iops,
                                     optionGroupName,
                                     publiclyAccessible,
                                     tags,
                                     dbSubnetGroupName,
                                     storageParameterGroup.getStorageType(),
                                     storageParameterGroup.isCopyTagsToSnapshot(),
                                     monitoringParameterGroup.getMonitoringInterval(),
                                     monitoringParameterGroup.getMonitoringRoleArn(),
                                     kmsKeyId,
                                     preSignedUrl,
                                     enableIamDatabaseAuthentication,
                                     sourceRegion);
  }

}
