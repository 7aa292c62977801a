/*
 * Exposes Amazon RDS database-instance actions as Mule extension operations: create, delete,
 * start, stop, reboot, modify, restore from a snapshot or to a point in time, create a read
 * replica, and list instances page by page. The @Throws annotation on the class applies
 * RDSErrorTypeProvider to every operation. Each operation except the listing one gets the
 * configuration and an RDSConnection injected by the runtime. It passes its parameters unchanged,
 * by position, to the rdsService inherited from RDSOperations and returns that service's
 * DBInstance. The listing operation builds one DescribeDBInstancesRequest and hands it to
 * DescribeDBInstancesPagingProvider, which the runtime drives page by page.
 */
package org.mule.extension.rds.internal.operation.DBInstance;

import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import org.mule.extension.rds.api.model.DBInstance;
import org.mule.extension.rds.api.model.Filter;
import org.mule.extension.rds.api.model.Tag;
import org.mule.extension.rds.internal.config.RDSConfiguration;
import org.mule.extension.rds.internal.connection.RDSConnection;
import org.mule.extension.rds.internal.error.RDSErrorTypeProvider;
import org.mule.extension.rds.internal.operation.RDSOperations;
import org.mule.extension.rds.internal.operation.paging.DescribeDBInstancesPagingProvider;
import org.mule.extension.rds.internal.util.RDSModelFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */

@Throws(RDSErrorTypeProvider.class)
public class DBInstanceOperations extends RDSOperations {

    /**
     * Static and final, so a single SLF4J logger named after this class serves every operation
     * call instead of one being created for each invocation.
     */
    private static final Logger logger = LoggerFactory.getLogger(DBInstanceOperations.class);

    /**
     * Creates a DBInstance.
     */
    public DBInstance createDbInstance(@Config RDSConfiguration config, @org.mule.runtime.extension.api.annotation.param.Connection RDSConnection client,
                                       @DisplayName("Allocated Storage") @Placement(tab = "Storage and Maintenance", order = 1) @Optional Integer allocatedStorage,
                                       @DisplayName("Auto Minor Version Upgrade") @Placement(tab = "Storage and Maintenance", order = 2) @Optional(defaultValue = "false") boolean autoMinorVersionUpgrade,
                                       @DisplayName("Availability Zone") @Placement(order = 1) @Optional String availabilityZone,
                                       @DisplayName("Backup Retention Period") @Placement(tab = "Storage and Maintenance", order = 3) @Optional Integer backupRetentionPeriod,
                                       @DisplayName("Character Set Name") @Placement(order = 12) @Optional String characterSetName,
                                       @DisplayName("Copy Tags to Snapshot") @Placement(tab = "Storage and Maintenance", order = 4) @Optional(defaultValue = "false") boolean copyTagsToSnapshot,
                                       @DisplayName("DB Cluster Identifier") @Placement(tab = "Storage and Maintenance", order = 5) @Optional String dbClusterIdentifier,
                                       @DisplayName("DB Instance Class") @Placement(order = 2) String dbInstanceClass,
                                       @DisplayName("DB Instance Identifier") @Placement(order = 3) String dbInstanceIdentifier,
                                       @DisplayName("DB Name") @Placement(order = 4) @Optional String dbName,
                                       @DisplayName("DB Parameter Group Name") @Placement(order = 5) @Optional String dbParameterGroupName,
                                       @DisplayName("DB Security Groups") @Placement(tab = "Security", order = 1) @Optional Collection<String> dbSecurityGroups,
                                       @DisplayName("DB Subnet Group Name") @Placement(tab = "Security", order = 2) @Optional String dbSubnetGroupName,
                                       @Placement(order = 6) @Optional String domain,
                                       @DisplayName("Domain IAM Role Name") @Placement(tab = "Security", order = 3) @Optional String domainIAMRoleName,
                                       @DisplayName("Enable IAM Database Authentication") @Placement(tab = "Security", order = 4) @Optional(defaultValue = "false") boolean enableIAMDatabaseAuthentication,
                                       @Placement(order = 7) String engine,
                                       @DisplayName("Engine Version") @Placement(order = 8) @Optional String engineVersion,
                                       @DisplayName("IOPS") @Placement(order = 9) @Optional Integer iops,
                                       @DisplayName("KMS Key ID") @Placement(tab = "Security", order = 5) @Optional String kmsKeyId,
                                       @DisplayName("License Model") @Placement(tab = "Security", order = 6) @Optional String licenseModel,
                                       @DisplayName("Master User Name") @Placement(tab = "Security", order = 7) @Optional String masterUsername,
                                       @DisplayName("Master User Password") @Placement(tab = "Security", order = 8) @Optional String masterUserPassword,
                                       @DisplayName("Monitoring Interval") @Placement(tab = "Monitoring", order = 2) @Optional Integer monitoringInterval,
                                       @DisplayName("Monitoring Role ARN") @Placement(tab = "Monitoring", order = 3) @Optional String monitoringRoleArn,
                                       @DisplayName("Multi AZ") @Placement(order = 10) @Optional(defaultValue = "false") boolean multiAZ,
                                       @DisplayName("Option Group Name") @Placement(order = 11) @Optional String optionGroupName,
                                       @Placement(order = 13) @Optional Integer port,
                                       @DisplayName("Preferred Backup Window") @Placement(tab = "Storage and Maintenance", order = 6) @Optional String preferredBackupWindow,
                                       @DisplayName("Preferred Maintenance Window") @Placement(tab = "Storage and Maintenance", order = 7) @Optional String preferredMaintenanceWindow,
                                       @DisplayName("Promotion Tier") @Placement(tab = "Storage and Maintenance", order = 8) @Optional Integer promotionTier,
                                       @DisplayName("Publicly Accessible") @Placement(tab = "Security", order = 9) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                       @DisplayName("Storage Encrypted") @Placement(tab = "Storage and Maintenance", order = 9) @Optional(defaultValue = "false") boolean storageEncrypted,
                                       @DisplayName("Storage Type") @Placement(tab = "Storage and Maintenance", order = 10) @Optional String storageType,
                                       @Placement(order = 14) @Optional List<Tag> tags,
                                       @DisplayName("TDE Credential ARN") @Placement(tab = "Security", order = 10) @Optional String tdeCredentialArn,
                                       @DisplayName("TDE Credential Password") @Placement(tab = "Security", order = 11) @Optional String tdeCredentialPassword,
                                       @DisplayName("Time Zone") @Placement(order = 15) @Optional String timezone,
                                       @DisplayName("VPC Security Group IDs") @Placement(tab = "Security", order = 12) @Optional Collection<String> vpcSecurityGroupIds) {
        // Passes everything through without checking it here. Only dbInstanceClass,
        // dbInstanceIdentifier and engine lack @Optional, so the runtime requires those three
        // before the method runs. An omitted Integer, String, collection or tag list arrives as
        // null. An omitted primitive flag such as multiAZ or storageEncrypted arrives as false,
        // because @Optional(defaultValue = "false") fills it. Arguments bind by position, so the
        // order here must match the service signature exactly. For example, dbInstanceClass and
        // dbInstanceIdentifier are adjacent Strings, so swapping them would still compile but
        // would send the class as the identifier.
        return rdsService.createDbInstance(config, client, allocatedStorage, autoMinorVersionUpgrade, availabilityZone,
                backupRetentionPeriod, characterSetName, copyTagsToSnapshot, dbClusterIdentifier, dbInstanceClass,
                dbInstanceIdentifier, dbName, dbParameterGroupName, dbSecurityGroups, dbSubnetGroupName, domain,
                domainIAMRoleName, enableIAMDatabaseAuthentication, engine, engineVersion, iops, kmsKeyId, licenseModel,
                masterUsername, masterUserPassword, monitoringInterval, monitoringRoleArn, multiAZ, optionGroupName,
                port, preferredBackupWindow, preferredMaintenanceWindow, promotionTier, publiclyAccessible, storageEncrypted,
                storageType, tags, tdeCredentialArn, tdeCredentialPassword, timezone, vpcSecurityGroupIds);
    }

    /**
     * Deletes a previously provisioned DBInstance.
     */
    public DBInstance deleteDbInstance(@Config RDSConfiguration config, @org.mule.runtime.extension.api.annotation.param.Connection RDSConnection client,
                                       @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                       @DisplayName("Final DB Snapshot Identifier") @Optional String finalDbSnapshotIdentifier,
                                       @DisplayName("Skip Final Snapshot") @Optional(defaultValue = "false") boolean skipFinalSnapshot) {
        // Only dbInstanceIdentifier is required. If the caller gives just the identifier, the
        // service receives (identifier, null, false): no final snapshot name and skipFinalSnapshot
        // unset. Any rule about combining the snapshot name with the skip flag is not enforced in
        // this method, so either combination reaches the service as supplied. The returned
        // DBInstance is whatever the service builds from the delete call.
        return rdsService.deleteDBInstance(config, client, dbInstanceIdentifier, finalDbSnapshotIdentifier, skipFinalSnapshot);
    }

    /**
     * Starts a previously stopped db instance.
     */
    public DBInstance startDbInstance(@Config RDSConfiguration config, @org.mule.runtime.extension.api.annotation.param.Connection RDSConnection client,
                                      @DisplayName("DB Instance Identifier") String dbInstanceIdentifier) {
        // The single required identifier is forwarded together with the injected configuration and
        // connection. The result is the service's DBInstance for that instance, with no further
        // mapping in this class.
        return rdsService.startDBInstance(config, client, dbInstanceIdentifier);
    }

    /**
     * Stops a previously started db instance.
     */
    public DBInstance stopDbInstance(@Config RDSConfiguration config, @org.mule.runtime.extension.api.annotation.param.Connection RDSConnection client,
                                     @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                     @DisplayName("DB Snapshot Identifier") @Optional String dbSnapshotIdentifier) {
        // dbSnapshotIdentifier is optional. When the caller omits it, null is forwarded, so the
        // decision whether to take a snapshot while stopping rests entirely with the service call.
        return rdsService.stopDBInstance(config, client, dbInstanceIdentifier, dbSnapshotIdentifier);
    }

    /**
     * Reboots a previously created db instance.
     */
    public DBInstance rebootDbInstance(@Config RDSConfiguration config, @org.mule.runtime.extension.api.annotation.param.Connection RDSConnection client,
                                       @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                       @DisplayName("Force Failover") @Optional(defaultValue = "false") boolean forceFailover) {
        // forceFailover is a primitive filled with false when the caller leaves it out. A plain
        // reboot therefore reaches the service as (identifier, false), while an explicit true is
        // passed through unchanged.
        return rdsService.rebootDBInstance(config, client, dbInstanceIdentifier, forceFailover);
    }

    /**
     * Describes all the db instances under the account, with pagination and filter support.
     */
    public PagingProvider<RDSConnection, DBInstance> describeDbInstances(@DisplayName("DB Instance Identifier")
                                                                             @Optional String dbInstanceIdentifier,
                                                                         @Optional Collection<Filter> filters) {

        // This operation declares no configuration or connection parameter. The runtime supplies
        // an RDSConnection to the returned paging provider whenever a page is read. The request
        // object is built once, here, before any page is fetched, and is then owned by the
        // provider for the life of the stream.
        DescribeDBInstancesRequest request = new DescribeDBInstancesRequest();
        // The identifier is optional. When it is omitted, null is set, which leaves the request
        // without a specific instance name, so the listing is not narrowed to one instance by this
        // field.
        request.setDBInstanceIdentifier(dbInstanceIdentifier);
        // RDSModelFactory converts the connector's own Filter models into the filter form the AWS
        // SDK request needs. Whatever it returns for a null or empty collection decides whether
        // any filter is sent at all.
        request.setFilters(RDSModelFactory.unWrapFilterList(filters));

        // Returning a PagingProvider rather than a finished list lets the Mule runtime stream
        // results. Pages are pulled lazily as the consumer iterates, so a caller that reads only
        // the first items never triggers the later describe calls.
        return new DescribeDBInstancesPagingProvider(request);
    }

    /**
     * Modifies a DBInstance.
     */
    public DBInstance modifyDbInstance(@Config RDSConfiguration config, @org.mule.runtime.extension.api.annotation.param.Connection RDSConnection client,
                                       @DisplayName("Allocated Storage") @Placement(tab = "Storage and Maintenance", order = 1) @Optional Integer allocatedStorage,
                                       @DisplayName("Allow Major Version Upgrade") @Placement(tab = "Storage and Maintenance", order = 2) @Optional(defaultValue = "false") boolean allowMajorVersionUpgrade,
                                       @DisplayName("Apply Immediately") @Placement(tab = "Storage and Maintenance", order = 3) @Optional(defaultValue = "false") boolean applyImmediately,
                                       @DisplayName("Auto Minor Version Upgrade") @Placement(tab = "Storage and Maintenance", order = 4) @Optional(defaultValue = "false") boolean autoMinorVersionUpgrade,
                                       @DisplayName("Backup Retention Period") @Placement(tab = "Storage and Maintenance", order = 5) @Optional Integer backupRetentionPeriod,
                                       @DisplayName("CA Certificate Identifier") @Placement(tab = "Security", order = 1) @Optional String caCertificateIdentifier,
                                       @DisplayName("Copy Tags to Snapshot") @Placement(tab = "Storage and Maintenance", order = 6) @Optional(defaultValue = "false") boolean copyTagsToSnapshot,
                                       @DisplayName("DB Instance Class") @Placement(order = 1) @Optional String dbInstanceClass,
                                       @DisplayName("DB Instance Identifier") @Placement(order = 2) String dbInstanceIdentifier,
                                       @DisplayName("DB Parameter Group Name") @Placement(order = 3) @Optional String dbParameterGroupName,
                                       @DisplayName("DB Port Number") @Placement(order = 4) @Optional Integer dbPortNumber,
                                       @DisplayName("DB Security Groups") @Placement(tab = "Security", order = 2) @Optional Collection<String> dbSecurityGroups,
                                       @DisplayName("DB Subnet Group Name") @Placement(tab = "Security", order = 3) @Optional String dbSubnetGroupName,
                                       @Placement(order = 5) @Optional String domain,
                                       @DisplayName("Domain IAM Role Name") @Placement(tab = "Security", order = 4) @Optional String domainIAMRoleName,
                                       @DisplayName("Enable IAM Database Authentication") @Placement(tab = "Security", order = 5) @Optional(defaultValue = "false") boolean enableIAMDatabaseAuthentication,
                                       @DisplayName("Engine Version") @Placement(order = 6) @Optional String engineVersion,
                                       @DisplayName("IOPS") @Placement(order = 7) @Optional Integer iops,
                                       @DisplayName("License Model") @Placement(tab = "Security", order = 6) @Optional String licenseModel,
                                       @DisplayName("Master User Password") @Placement(tab = "Security", order = 7) @Optional String masterUserPassword,
                                       @DisplayName("Monitoring Interval") @Placement(tab = "Monitoring", order = 1) @Optional Integer monitoringInterval,
                                       @DisplayName("Monitoring Role ARN") @Placement(tab = "Monitoring", order = 2) @Optional String monitoringRoleArn,
                                       @DisplayName("Multi AZ") @Placement(order = 8) @Optional(defaultValue = "false") boolean multiAZ,
                                       @DisplayName("New DB Instance Identifier") @Placement(order = 9) @Optional String newDBInstanceIdentifier,
                                       @DisplayName("Option Group Name") @Placement(order = 10) @Optional String optionGroupName,
                                       @DisplayName("Preferred Backup Window") @Placement(tab = "Storage and Maintenance", order = 7) @Optional String preferredBackupWindow,
                                       @DisplayName("Preferred Maintenance Window") @Placement(tab = "Storage and Maintenance", order = 9) @Optional String preferredMaintenanceWindow,
                                       @DisplayName("Promotion Tier") @Placement(tab = "Storage and Maintenance", order = 10) @Optional Integer promotionTier,
                                       @DisplayName("Publicly Accessible") @Placement(tab = "Security", order = 8) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                       @DisplayName("Storage Type") @Placement(tab = "Storage and Maintenance", order = 11) @Optional String storageType,
                                       @DisplayName("TDE Credential ARN") @Placement(tab = "Security", order = 9) @Optional String tdeCredentialArn,
                                       @DisplayName("TDE Credential Password") @Placement(tab = "Security", order = 10) @Optional String tdeCredentialPassword,
                                       @DisplayName("VPC Security Group IDs") @Placement(tab = "Security", order = 11) @Optional Collection<String> vpcSecurityGroupIds) {
        // Only dbInstanceIdentifier is required. newDBInstanceIdentifier is a separate optional
        // String for renaming. Take a caller who sets just the identifier and dbPortNumber 5433.
        // The service then receives 5433 for the port and null for every other Integer, String and
        // collection. It receives false for all seven flags: allowMajorVersionUpgrade,
        // applyImmediately, autoMinorVersionUpgrade, copyTagsToSnapshot,
        // enableIAMDatabaseAuthentication, multiAZ and publiclyAccessible. Because the flags are
        // primitives, an omitted flag and an explicit false look identical to the service. Keep
        // the positional order in step with the service signature.
        return rdsService.modifyDbInstance(config, client, allocatedStorage, allowMajorVersionUpgrade, applyImmediately,
                autoMinorVersionUpgrade, backupRetentionPeriod, caCertificateIdentifier, copyTagsToSnapshot, dbInstanceClass,
                dbInstanceIdentifier, dbParameterGroupName, dbPortNumber, dbSecurityGroups, dbSubnetGroupName, domain,
                domainIAMRoleName, enableIAMDatabaseAuthentication, engineVersion, iops, licenseModel, masterUserPassword,
                monitoringInterval, monitoringRoleArn, multiAZ, newDBInstanceIdentifier, optionGroupName,
                preferredBackupWindow, preferredMaintenanceWindow, promotionTier, publiclyAccessible, storageType,
                tdeCredentialArn, tdeCredentialPassword, vpcSecurityGroupIds);
    }

    /**
     * Restores a DBInstance from a DBSnapshot.
     */
    public DBInstance restoreDbInstanceFromDbSnapshot(@Config RDSConfiguration config, @org.mule.runtime.extension.api.annotation.param.Connection RDSConnection client,
                                                      @DisplayName("Auto Minor Version Upgrade") @Placement(tab = "Storage and Maintenance", order = 1) @Optional(defaultValue = "false") boolean autoMinorVersionUpgrade,
                                                      @DisplayName("Availability Zone") @Placement(order = 1) @Optional String availabilityZone,
                                                      @DisplayName("Copy Tags to Snapshot") @Placement(tab = "Storage and Maintenance", order = 2) @Optional(defaultValue = "false") boolean copyTagsToSnapshot,
                                                      @DisplayName("DB Instance Class") @Placement(order = 2) @Optional String dbInstanceClass,
                                                      @DisplayName("DB Instance Identifier") @Placement(order = 3) String dbInstanceIdentifier,
                                                      @DisplayName("DB Snapshot Identifier") @Placement(order = 4) String dbSnapshotIdentifier,
                                                      @DisplayName("DB Name") @Placement(order = 5) @Optional String dbName,
                                                      @DisplayName("DB Subnet Group Name") @Placement(tab = "Security", order = 1) @Optional String dbSubnetGroupName,
                                                      @Placement(order = 6) @Optional String domain,
                                                      @DisplayName("Domain IAM Role Name") @Placement(tab = "Security", order = 2) @Optional String domainIAMRoleName,
                                                      @DisplayName("Enable IAM Database Authentication") @Placement(tab = "Security", order = 3) @Optional(defaultValue = "false") boolean enableIAMDatabaseAuthentication,
                                                      @Placement(order = 7) @Optional String engine,
                                                      @DisplayName("IOPS") @Placement(order = 8) @Optional Integer iops,
                                                      @DisplayName("License Model") @Placement(tab = "Security", order = 4) @Optional String licenseModel,
                                                      @DisplayName("Multi AZ") @Placement(order = 9) @Optional(defaultValue = "false") boolean multiAZ,
                                                      @DisplayName("Option Group Name") @Placement(order = 10) @Optional String optionGroupName,
                                                      @Placement(order = 11) @Optional Integer port,
                                                      @DisplayName("Publicly Accessible") @Placement(tab = "Security", order = 5) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                                      @DisplayName("Storage Type") @Placement(tab = "Storage and Maintenance", order = 3) @Optional String storageType,
                                                      @Placement(order = 12) @Optional List<Tag> tags,
                                                      @DisplayName("TDE Credential ARN") @Placement(tab = "Security", order = 6) @Optional String tdeCredentialArn,
                                                      @DisplayName("TDE Credential Password") @Placement(tab = "Security", order = 7) @Optional String tdeCredentialPassword) {
        // dbInstanceIdentifier and dbSnapshotIdentifier are the only parameters without @Optional,
        // so both always arrive set. engine and dbInstanceClass are optional here and may be null.
        // Omitted booleans arrive as false and the tag list as null. All values go to the service
        // in declaration order. dbInstanceIdentifier and dbSnapshotIdentifier are adjacent
        // Strings, so their order must stay matched to the service or the names would be silently
        // exchanged.
        return rdsService.restoreDbInstanceFromDbSnapshot(config, client, autoMinorVersionUpgrade, availabilityZone,
                copyTagsToSnapshot, dbInstanceClass, dbInstanceIdentifier, dbSnapshotIdentifier, dbName, dbSubnetGroupName,
                domain, domainIAMRoleName, enableIAMDatabaseAuthentication, engine, iops, licenseModel, multiAZ,
                optionGroupName, port, publiclyAccessible, storageType, tags, tdeCredentialArn, tdeCredentialPassword);
    }

    /**
     * Restores a DBInstance to an arbitrary point in time.
     */
    public DBInstance restoreDbInstanceToPointInTime(@Config RDSConfiguration config, @org.mule.runtime.extension.api.annotation.param.Connection RDSConnection client,
                                                     @DisplayName("Auto Minor Version Upgrade") @Optional(defaultValue = "false") boolean autoMinorVersionUpgrade,
                                                     @DisplayName("Availability Zone") @Placement(order = 1) @Optional String availabilityZone,
                                                     @DisplayName("Copy Tags to Snapshot") @Placement(tab = "Storage and Maintenance", order = 1) @Optional(defaultValue = "false") boolean copyTagsToSnapshot,
                                                     @DisplayName("DB Instance Class") @Placement(order = 2) @Optional String dbInstanceClass,
                                                     @DisplayName("DB Name") @Placement(order = 3) @Optional String dbName,
                                                     @DisplayName("DB Subnet Group Name") @Placement(tab = "Security", order = 1) @Optional String dbSubnetGroupName,
                                                     @Placement(order = 4) @Optional String domain,
                                                     @DisplayName("Domain IAM Role Name") @Placement(tab = "Security", order = 2) @Optional String domainIAMRoleName,
                                                     @DisplayName("Enable IAM Database Authentication") @Placement(tab = "Security", order = 3) @Optional(defaultValue = "false") boolean enableIAMDatabaseAuthentication,
                                                     @Placement(order = 5) @Optional String engine,
                                                     @DisplayName("IOPS") @Placement(order = 6) @Optional Integer iops,
                                                     @DisplayName("License Model") @Placement(tab = "Security", order = 4) @Optional String licenseModel,
                                                     @DisplayName("Multi AZ") @Placement(order = 7) @Optional(defaultValue = "false") boolean multiAZ,
                                                     @DisplayName("Option Group Name") @Placement(order = 8) @Optional String optionGroupName,
                                                     @Placement(order = 9) @Optional Integer port,
                                                     @DisplayName("Publicly Accessible") @Placement(tab = "Security", order = 5) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                                     @DisplayName("Restore Time") @Placement(order = 10) @Optional LocalDateTime restoreTime,
                                                     @DisplayName("Source DB Instance Identifier") @Placement(order = 11) String sourceDbInstanceIdentifier,
                                                     @DisplayName("Storage Type") @Placement(tab = "Storage and Maintenance", order = 2) @Optional String storageType,
                                                     @Placement(order = 12) @Optional List<Tag> tags,
                                                     @DisplayName("Target DB Instance Identifier") @Placement(order = 13) String targetDbInstanceIdentifier,
                                                     @DisplayName("TDE Credential ARN") @Placement(tab = "Security", order = 6) @Optional String tdeCredentialArn,
                                                     @DisplayName("TDE Credential Password") @Placement(tab = "Security", order = 7) @Optional String tdeCredentialPassword,
                                                     @DisplayName("Use Latest Restorable Time") @Placement(order = 14) @Optional(defaultValue = "false") boolean useLatestRestorableTime) {
        // sourceDbInstanceIdentifier and targetDbInstanceIdentifier are the required pair.
        // restoreTime is an optional LocalDateTime with no zone attached, and
        // useLatestRestorableTime defaults to false. This method does not compare the two.
        // Restoring to a chosen moment sends (restoreTime, false). Restoring to the latest state
        // by setting only the flag sends (null, true). Setting both sends both.
        // autoMinorVersionUpgrade has no @Placement, so only the runtime's defaults decide where
        // it appears in the editor.
        return rdsService.restoreDbInstanceToPointInTime(config, client, autoMinorVersionUpgrade, availabilityZone,
                copyTagsToSnapshot, dbInstanceClass, dbName, dbSubnetGroupName, domain, domainIAMRoleName,
                enableIAMDatabaseAuthentication, engine, iops, licenseModel, multiAZ, optionGroupName, port,
                publiclyAccessible, restoreTime, sourceDbInstanceIdentifier, storageType, tags, targetDbInstanceIdentifier,
                tdeCredentialArn, tdeCredentialPassword, useLatestRestorableTime);
    }

    /**
     * Creates a db instance read replica.
     */
    public DBInstance createDbInstanceReadReplica(@Config RDSConfiguration config, @org.mule.runtime.extension.api.annotation.param.Connection RDSConnection client,
                                                  @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                                  @DisplayName("Source DB Instance Identifier") String sourceDbInstanceIdentifier,
                                                  @DisplayName("DB Instance Class") @Placement(order = 1) @Optional String dbInstanceClass,
                                                  @DisplayName("Availability Zone") @Placement(order = 2) @Optional String availabilityZone,
                                                  @Placement(order = 3) @Optional Integer port,
                                                  @DisplayName("Auto Minor Version Upgrade") @Placement(tab = "Storage and Maintenance", order = 1) @Optional(defaultValue = "false") boolean autoMinorVersionUpgrade,
                                                  @DisplayName("IOPS") @Placement(order = 4) @Optional Integer iops,
                                                  @DisplayName("Option Group Name") @Placement(order = 5) @Optional String optionGroupName,
                                                  @DisplayName("Publicly Accessible") @Placement(tab = "Security", order = 1) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                                  @Placement(order = 6) @Optional List<Tag> tags,
                                                  @DisplayName("DB Subnet Group Name") @Placement(tab = "Security", order = 2) @Optional String dbSubnetGroupName,
                                                  @DisplayName("Storage Type") @Placement(tab = "Storage and Maintenance", order = 2) @Optional String storageType,
                                                  @DisplayName("Copy Tags to Snapshot") @Placement(tab = "Storage and Maintenance", order = 3) @Optional(defaultValue = "false") boolean copyTagsToSnapshot,
                                                  @DisplayName("Monitoring Interval") @Placement(tab = "Monitoring", order = 1) @Optional Integer monitoringInterval,
                                                  @DisplayName("Monitoring Role ARN") @Placement(tab = "Monitoring", order = 2) @Optional String monitoringRoleArn,
                                                  @DisplayName("KMS Key ID") @Placement(tab = "Security", order = 3) @Optional String kmsKeyId,
                                                  @DisplayName("Pre-Signed URL") @Placement(tab = "Security", order = 4) @Optional String preSignedUrl,
                                                  @DisplayName("Enable IAM Database Authentication") @Placement(tab = "Security", order = 5) @Optional(defaultValue = "false") boolean enableIamDatabaseAuthentication,
                                                  @DisplayName("Source Region") @Placement(order = 7) @Optional String sourceRegion) {
        // dbInstanceIdentifier names the new replica and sourceDbInstanceIdentifier the instance
        // it copies. They are the only required parameters. The call lists arguments in exactly
        // the order the parameters are declared, so a new parameter must be added at the matching
        // position on both sides. Several neighbours share a type: kmsKeyId and preSignedUrl are
        // adjacent Strings, and monitoringInterval and iops are Integers. A misplaced argument
        // would therefore still compile. Omitted flags reach the service as false, and
        // sourceRegion as null.
        return rdsService.createDBInstanceReadReplica(config, client, dbInstanceIdentifier, sourceDbInstanceIdentifier,
                dbInstanceClass, availabilityZone, port, autoMinorVersionUpgrade, iops, optionGroupName, publiclyAccessible,
                tags, dbSubnetGroupName, storageType, copyTagsToSnapshot, monitoringInterval, monitoringRoleArn, kmsKeyId,
                preSignedUrl, enableIamDatabaseAuthentication, sourceRegion);
    }
}
