/*
 * Exposes Amazon RDS actions as Mule operations, one public method per action. The runtime injects
 * the connector configuration and a connection-scoped RDSClient into each method, along with the
 * parameters the user fills in. The method passes all of them, in a fixed order, to the
 * corresponding method of the single RDSService this instance holds, and returns that method's
 * result unchanged. The only logic of its own is a shared failure pattern: a ModuleException from
 * the service is logged at warn level with its message and then rethrown as the same object. Any
 * other exception passes through without being logged. The parameter annotations decide which
 * inputs are required, what an omitted boolean becomes, and which UI tab and position each input
 * gets.
 */
package org.mule.extension.rds.internal.operation;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.mule.extension.rds.api.error.RDSErrorTypeProvider;
import org.mule.extension.rds.api.model.DBInstance;
import org.mule.extension.rds.api.model.DBSnapshot;
import org.mule.extension.rds.api.model.DescribeDBInstancesResult;
import org.mule.extension.rds.api.model.DescribeDBSnapshotsResult;
import org.mule.extension.rds.api.model.DescribeEventsResult;
import org.mule.extension.rds.api.model.DescribeReservedDBInstancesOfferingsResult;
import org.mule.extension.rds.api.model.DescribeReservedDBInstancesResult;
import org.mule.extension.rds.api.model.Filter;
import org.mule.extension.rds.api.model.ReservedDBInstance;
import org.mule.extension.rds.api.model.Tag;
import org.mule.extension.rds.internal.config.RDSConfiguration;
import org.mule.extension.rds.internal.provider.RDSClient;
import org.mule.extension.rds.internal.service.RDSService;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared at class level, so it applies to every operation below and none of them has to repeat
 * it. It ties the errors these operations can raise to the types listed by RDSErrorTypeProvider.
 */
@Throws(RDSErrorTypeProvider.class)
public class RDSOperations {

  /**
   * A static logger shared by all instances of this class. It is written to only from the catch
   * blocks, so a successful call leaves no trace in the log here.
   */
  private static final Logger logger = LoggerFactory.getLogger(RDSOperations.class);

  /**
   * Created once per operations instance, when the instance is built, and used by every method. It
   * takes no constructor arguments, so the service gets its configuration and client only through
   * each call's arguments. The field is final and set inline, so it cannot be replaced without
   * editing this line.
   */
  private final RDSService rdsService = new RDSService();

  private static final String SECURITY = "Security";
  /**
   * In every operation that uses it, this tab holds only the monitoring interval and the
   * monitoring role ARN, placed next to each other.
   */
  private static final String MONITORING = "Monitoring";
  /**
   * Shared by the storage, backup and maintenance-window parameters of several operations. Because
   * the label is one constant, changing it renames the tab everywhere at once, and operations
   * cannot drift to different spellings.
   */
  private static final String STORAGE_AND_MAINTENANCE = "Storage and Maintenance";

  /**
   * Creates a new DB instance.
   *
   */
  public DBInstance createDbInstance(@Config RDSConfiguration config,
                                     @Connection RDSClient client,
                                     @DisplayName("Allocated Storage") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 1) @Optional Integer allocatedStorage,
                                     @DisplayName("Auto Minor Version Upgrade") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 2) @Optional(defaultValue = "false") boolean autoMinorVersionUpgrade,
                                     @DisplayName("Availability Zone") @Placement(order = 1) @Optional String availabilityZone,
                                     @DisplayName("Backup Retention Period") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 3) @Optional Integer backupRetentionPeriod,
                                     @DisplayName("Character Set Name") @Placement(order = 12) @Optional String characterSetName,
                                     @DisplayName("Copy Tags to Snapshot") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 4) @Optional(defaultValue = "false") boolean copyTagsToSnapshot,
                                     @DisplayName("DB Cluster Identifier") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 5) @Optional String dbClusterIdentifier,
                                     @DisplayName("DB Instance Class") @Placement(order = 2) String dbInstanceClass,
                                     @DisplayName("DB Instance Identifier") @Placement(order = 3) String dbInstanceIdentifier,
                                     @DisplayName("DB Name") @Placement(order = 4) @Optional String dbName,
                                     @DisplayName("DB Parameter Group Name") @Placement(order = 5) @Optional String dbParameterGroupName,
                                     @DisplayName("DB Security Groups") @Placement(tab = SECURITY, order = 1) @Optional Collection<String> dbSecurityGroups,
                                     @DisplayName("DB Subnet Group Name") @Placement(tab = SECURITY, order = 2) @Optional String dbSubnetGroupName,
                                     @Placement(order = 6) @Optional String domain,
                                     @DisplayName("Domain IAM Role Name") @Placement(tab = SECURITY, order = 3) @Optional String domainIAMRoleName,
                                     @DisplayName("Enable IAM Database Authentication") @Placement(tab = SECURITY, order = 4) @Optional(defaultValue = "false") boolean enableIAMDatabaseAuthentication,
                                     @Placement(order = 7) String engine,
                                     @DisplayName("Engine Version") @Placement(order = 8) @Optional String engineVersion,
                                     @DisplayName("IOPS") @Placement(order = 9) @Optional Integer iops,
                                     @DisplayName("KMS Key ID") @Placement(tab = SECURITY, order = 5) @Optional String kmsKeyId,
                                     @DisplayName("License Model") @Placement(tab = SECURITY, order = 6) @Optional String licenseModel,
                                     @DisplayName("Master User Name") @Placement(tab = SECURITY, order = 7) @Optional String masterUsername,
                                     @DisplayName("Master User Password") @Placement(tab = SECURITY, order = 8) @Optional String masterUserPassword,
                                     @DisplayName("Monitoring Interval") @Placement(tab = MONITORING, order = 2) @Optional Integer monitoringInterval,
                                     @DisplayName("Monitoring Role ARN") @Placement(tab = MONITORING, order = 3) @Optional String monitoringRoleArn,
                                     @DisplayName("Multi AZ") @Placement(order = 10) @Optional(defaultValue = "false") boolean multiAZ,
                                     @DisplayName("Option Group Name") @Placement(order = 11) @Optional String optionGroupName,
                                     @Placement(order = 13) @Optional Integer port,
                                     @DisplayName("Preferred Backup Window") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 6) @Optional String preferredBackupWindow,
                                     @DisplayName("Preferred Maintenance Window") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 7) @Optional String preferredMaintenanceWindow,
                                     @DisplayName("Promotion Tier") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 8) @Optional Integer promotionTier,
                                     @DisplayName("Publicly Accessible") @Placement(tab = SECURITY, order = 9) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                     @DisplayName("Storage Encrypted") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 9) @Optional(defaultValue = "false") boolean storageEncrypted,
                                     @DisplayName("Storage Type") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 10) @Optional String storageType,
                                     @Placement(order = 14) @Optional List<Tag> tags,
                                     @DisplayName("TDE Credential ARN") @Placement(tab = SECURITY, order = 10) @Optional String tdeCredentialArn,
                                     @DisplayName("TDE Credential Password") @Placement(tab = SECURITY, order = 11) @Optional String tdeCredentialPassword,
                                     @DisplayName("Time Zone") @Placement(order = 15) @Optional String timezone,
                                     @DisplayName("VPC Security Group IDs") @Placement(tab = SECURITY, order = 12) @Optional Collection<String> vpcSecurityGroupIds) {
    // Only dbInstanceClass, dbInstanceIdentifier and engine lack @Optional, so they are the inputs
    // the user must supply. Every other object-typed input reaches the service as null when left
    // blank. Each primitive boolean arrives as false unless the user sets it, because it cannot
    // hold null.
    try {
      // The arguments are positional, and many share a type (String, Integer, boolean). Swapping
      // two adjacent Strings, such as dbName and dbParameterGroupName, still compiles but silently
      // sends one field's value as the other. When adding or moving a field, keep this list
      // aligned with the RDSService method's signature.
      return rdsService.createDbInstance(config, client, allocatedStorage, autoMinorVersionUpgrade, availabilityZone,
                                         backupRetentionPeriod, characterSetName, copyTagsToSnapshot, dbClusterIdentifier,
                                         dbInstanceClass, dbInstanceIdentifier, dbName, dbParameterGroupName, dbSecurityGroups,
                                         dbSubnetGroupName, domain, domainIAMRoleName, enableIAMDatabaseAuthentication, engine,
                                         engineVersion, iops, kmsKeyId, licenseModel, masterUsername, masterUserPassword,
                                         monitoringInterval, monitoringRoleArn, multiAZ, optionGroupName, port,
                                         preferredBackupWindow, preferredMaintenanceWindow, promotionTier, publiclyAccessible,
                                         storageEncrypted, storageType, tags, tdeCredentialArn, tdeCredentialPassword, timezone,
                                         vpcSecurityGroupIds);
    } catch (ModuleException me) {
      // Only the message is logged, not the stack trace. The full exception still travels with the
      // rethrow below. String concatenation turns a null message into the text "null", so the line
      // still ends with "operation : null".
      logger.warn("Error while executing createDbInstance operation : " + me.getMessage());
      // Rethrowing the same instance, rather than wrapping it, keeps the error type the service
      // attached. A flow's error handler therefore matches on that type instead of a generic
      // failure. Nothing after this point runs, so a failed call never returns a DBInstance or
      // null.
      throw me;
    }
  }

  /**
   * Deletes a previously provisioned DB instance.
   */
  public DBInstance deleteDbInstance(@Config RDSConfiguration config,
                                     @Connection RDSClient client,
                                     @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                     @DisplayName("Final DB Snapshot Identifier") @Optional String finalDbSnapshotIdentifier,
                                     @DisplayName("Skip Final Snapshot") @Optional(defaultValue = "false") boolean skipFinalSnapshot) {
    // skipFinalSnapshot defaults to false, and finalDbSnapshotIdentifier is optional. This method
    // does not check the two against each other. A call that neither skips the snapshot nor names
    // one reaches the service exactly as given, and whatever the service does with that
    // combination is what the caller sees.
    try {
      // The DBInstance comes straight from the service. Nothing here re-reads the instance or
      // waits for the deletion to progress, so the returned object reflects only what the service
      // produced for this call.
      return rdsService.deleteDBInstance(config, client, dbInstanceIdentifier, finalDbSnapshotIdentifier, skipFinalSnapshot);
    } catch (ModuleException me) {
      // Each catch block writes its own operation label into the warning. This lets failures from
      // the many methods of this class be told apart in a shared log.
      logger.warn("Error while executing deleteDbInstance operation : " + me.getMessage());
      // ModuleException is unchecked, so rethrowing it needs no throws clause. The method
      // signature stays the same whether or not this catch block exists.
      throw me;
    }
  }

  /**
   * Starts an RDS DB instance that was stopped.
   */
  public DBInstance startDbInstance(@Config RDSConfiguration config,
                                    @Connection RDSClient client,
                                    @DisplayName("DB Instance Identifier") String dbInstanceIdentifier) {
    // The identifier is the only input, and it is required. The whole behaviour is therefore the
    // forwarded call plus the shared log-and-rethrow pattern.
    try {
      // Nothing here checks the instance's current state before the start request. Whether an
      // instance that is not stopped is accepted is decided downstream of this call.
      return rdsService.startDBInstance(config, client, dbInstanceIdentifier);
    } catch (ModuleException me) {
      logger.warn("Error while executing startDbInstance operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Stops an Amazon RDS DB instance.
   */
  public DBInstance stopDbInstance(@Config RDSConfiguration config,
                                   @Connection RDSClient client,
                                   @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                   @DisplayName("DB Snapshot Identifier") @Optional String dbSnapshotIdentifier) {
    // dbSnapshotIdentifier is optional and is passed as null when blank. This method takes no
    // snapshot itself; the value is only handed to the service alongside the instance identifier.
    try {
      // Both identifiers are Strings and sit next to each other. Their order must match the
      // service method, or the snapshot name would be sent as the instance to stop.
      return rdsService.stopDBInstance(config, client, dbInstanceIdentifier, dbSnapshotIdentifier);
    } catch (ModuleException me) {
      logger.warn("Error while executing stopDBInstance operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Reboots a previously provisioned RDS instance, optionally forcing a failover.
   */
  public DBInstance rebootDbInstance(@Config RDSConfiguration config,
                                     @Connection RDSClient client,
                                     @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                     @DisplayName("Force Failover") @Optional(defaultValue = "false") boolean forceFailover) {
    // forceFailover is a primitive boolean, so it always reaches the service as true or false. An
    // omitted value becomes false through the annotation default, never null.
    try {
      return rdsService.rebootDBInstance(config, client, dbInstanceIdentifier, forceFailover);
    } catch (ModuleException me) {
      // Runtime exceptions that are not ModuleException skip this block entirely. They propagate
      // to the caller without any warning line from this class.
      logger.warn("Error while executing rebootDBInstance operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Returns information about provisioned RDS instances.
   */
  public DescribeDBInstancesResult describeDbInstances(@Config RDSConfiguration config,
                                                       @Connection RDSClient client,
                                                       @DisplayName("DB Instance Identifier") @Optional String dbInstanceIdentifier,
                                                       @Optional Collection<Filter> filters) {
    // Both inputs are optional. With neither set, the service receives two nulls, and what it
    // returns for an unfiltered request is decided there, not here.
    try {
      // filters is typed as a Collection, not a List, so the type promises no order. The service
      // receives the same collection reference the runtime supplied, with no copy or validation in
      // between.
      return rdsService.describeDBInstances(config, client, dbInstanceIdentifier, filters);
    } catch (ModuleException me) {
      // Logging happens inside the catch, after the call has already failed. A successful return
      // leaves the try block before this line can run.
      logger.warn("Error while executing describeDBInstances operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Modifies settings for a DB instance. You can change one or more database configuration parameters by specifying these
   * parameters and the new values in the request.
   */
  public DBInstance modifyDbInstance(@Config RDSConfiguration config,
                                     @Connection RDSClient client,
                                     @DisplayName("Allocated Storage") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 1) @Optional Integer allocatedStorage,
                                     @DisplayName("Allow Major Version Upgrade") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 2) @Optional(defaultValue = "false") boolean allowMajorVersionUpgrade,
                                     @DisplayName("Apply Immediately") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 3) @Optional(defaultValue = "false") boolean applyImmediately,
                                     @DisplayName("Auto Minor Version Upgrade") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 4) @Optional(defaultValue = "false") boolean autoMinorVersionUpgrade,
                                     @DisplayName("Backup Retention Period") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 5) @Optional Integer backupRetentionPeriod,
                                     @DisplayName("CA Certificate Identifier") @Placement(tab = SECURITY, order = 1) @Optional String caCertificateIdentifier,
                                     @DisplayName("Copy Tags to Snapshot") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 6) @Optional(defaultValue = "false") boolean copyTagsToSnapshot,
                                     @DisplayName("DB Instance Class") @Placement(order = 1) @Optional String dbInstanceClass,
                                     @DisplayName("DB Instance Identifier") @Placement(order = 2) String dbInstanceIdentifier,
                                     @DisplayName("DB Parameter Group Name") @Placement(order = 3) @Optional String dbParameterGroupName,
                                     @DisplayName("DB Port Number") @Placement(order = 4) @Optional Integer dbPortNumber,
                                     @DisplayName("DB Security Groups") @Placement(tab = SECURITY, order = 2) @Optional Collection<String> dbSecurityGroups,
                                     @DisplayName("DB Subnet Group Name") @Placement(tab = SECURITY, order = 3) @Optional String dbSubnetGroupName,
                                     @Placement(order = 5) @Optional String domain,
                                     @DisplayName("Domain IAM Role Name") @Placement(tab = SECURITY, order = 4) @Optional String domainIAMRoleName,
                                     @DisplayName("Enable IAM Database Authentication") @Placement(tab = SECURITY, order = 5) @Optional(defaultValue = "false") boolean enableIAMDatabaseAuthentication,
                                     @DisplayName("Engine Version") @Placement(order = 6) @Optional String engineVersion,
                                     @DisplayName("IOPS") @Placement(order = 7) @Optional Integer iops,
                                     @DisplayName("License Model") @Placement(tab = SECURITY, order = 6) @Optional String licenseModel,
                                     @DisplayName("Master User Password") @Placement(tab = SECURITY, order = 7) @Optional String masterUserPassword,
                                     @DisplayName("Monitoring Interval") @Placement(tab = MONITORING, order = 1) @Optional Integer monitoringInterval,
                                     @DisplayName("Monitoring Role ARN") @Placement(tab = MONITORING, order = 2) @Optional String monitoringRoleArn,
                                     @DisplayName("Multi AZ") @Placement(order = 8) @Optional(defaultValue = "false") boolean multiAZ,
                                     @DisplayName("New DB Instance Identifier") @Placement(order = 9) @Optional String newDBInstanceIdentifier,
                                     @DisplayName("Option Group Name") @Placement(order = 10) @Optional String optionGroupName,
                                     @DisplayName("Preferred Backup Window") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 7) @Optional String preferredBackupWindow,
                                     @DisplayName("Preferred Maintenance Window") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 9) @Optional String preferredMaintenanceWindow,
                                     @DisplayName("Promotion Tier") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 10) @Optional Integer promotionTier,
                                     @DisplayName("Publicly Accessible") @Placement(tab = SECURITY, order = 8) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                     @DisplayName("Storage Type") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 11) @Optional String storageType,
                                     @DisplayName("TDE Credential ARN") @Placement(tab = SECURITY, order = 9) @Optional String tdeCredentialArn,
                                     @DisplayName("TDE Credential Password") @Placement(tab = SECURITY, order = 10) @Optional String tdeCredentialPassword,
                                     @DisplayName("VPC Security Group IDs") @Placement(tab = SECURITY, order = 11) @Optional Collection<String> vpcSecurityGroupIds) {
    // Only dbInstanceIdentifier is required; unlike createDbInstance, dbInstanceClass is optional
    // here. Every boolean, such as applyImmediately or multiAZ, still reaches the service as false
    // when unset. As a result, the service cannot tell an omitted flag from an explicit false.
    try {
      // This is the longest positional list in the class. dbInstanceIdentifier and
      // dbParameterGroupName are adjacent Strings, as are newDBInstanceIdentifier and
      // optionGroupName. Reordering either pair here or in the service signature compiles cleanly
      // but sends the wrong value, so both lists must change together.
      return rdsService.modifyDbInstance(config, client, allocatedStorage, allowMajorVersionUpgrade, applyImmediately,
                                         autoMinorVersionUpgrade, backupRetentionPeriod, caCertificateIdentifier,
                                         copyTagsToSnapshot, dbInstanceClass, dbInstanceIdentifier, dbParameterGroupName,
                                         dbPortNumber, dbSecurityGroups, dbSubnetGroupName, domain, domainIAMRoleName,
                                         enableIAMDatabaseAuthentication, engineVersion, iops, licenseModel, masterUserPassword,
                                         monitoringInterval, monitoringRoleArn, multiAZ, newDBInstanceIdentifier, optionGroupName,
                                         preferredBackupWindow, preferredMaintenanceWindow, promotionTier, publiclyAccessible,
                                         storageType, tdeCredentialArn, tdeCredentialPassword, vpcSecurityGroupIds);
    } catch (ModuleException me) {
      logger.warn("Error while executing modifyDbInstance operation : " + me.getMessage());
      // The same exception object is rethrown, so its message, cause and error type reach the flow
      // unchanged. The warning above is only an extra record, not a replacement for the error.
      throw me;
    }
  }

  /**
   * Creates a new DB instance from a DB snapshot.
   */
  public DBInstance restoreDbInstanceFromDbSnapshot(@Config RDSConfiguration config,
                                                    @Connection RDSClient client,
                                                    @DisplayName("Auto Minor Version Upgrade") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 1) @Optional(defaultValue = "false") boolean autoMinorVersionUpgrade,
                                                    @DisplayName("Availability Zone") @Placement(order = 1) @Optional String availabilityZone,
                                                    @DisplayName("Copy Tags to Snapshot") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 2) @Optional(defaultValue = "false") boolean copyTagsToSnapshot,
                                                    @DisplayName("DB Instance Class") @Placement(order = 2) @Optional String dbInstanceClass,
                                                    @DisplayName("DB Instance Identifier") @Placement(order = 3) String dbInstanceIdentifier,
                                                    @DisplayName("DB Snapshot Identifier") @Placement(order = 4) String dbSnapshotIdentifier,
                                                    @DisplayName("DB Name") @Placement(order = 5) @Optional String dbName,
                                                    @DisplayName("DB Subnet Group Name") @Placement(tab = SECURITY, order = 1) @Optional String dbSubnetGroupName,
                                                    @Placement(order = 6) @Optional String domain,
                                                    @DisplayName("Domain IAM Role Name") @Placement(tab = SECURITY, order = 2) @Optional String domainIAMRoleName,
                                                    @DisplayName("Enable IAM Database Authentication") @Placement(tab = SECURITY, order = 3) @Optional(defaultValue = "false") boolean enableIAMDatabaseAuthentication,
                                                    @Placement(order = 7) @Optional String engine,
                                                    @DisplayName("IOPS") @Placement(order = 8) @Optional Integer iops,
                                                    @DisplayName("License Model") @Placement(tab = SECURITY, order = 4) @Optional String licenseModel,
                                                    @DisplayName("Multi AZ") @Placement(order = 9) @Optional(defaultValue = "false") boolean multiAZ,
                                                    @DisplayName("Option Group Name") @Placement(order = 10) @Optional String optionGroupName,
                                                    @Placement(order = 11) @Optional Integer port,
                                                    @DisplayName("Publicly Accessible") @Placement(tab = SECURITY, order = 5) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                                    @DisplayName("Storage Type") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 3) @Optional String storageType,
                                                    @Placement(order = 12) @Optional List<Tag> tags,
                                                    @DisplayName("TDE Credential ARN") @Placement(tab = SECURITY, order = 6) @Optional String tdeCredentialArn,
                                                    @DisplayName("TDE Credential Password") @Placement(tab = SECURITY, order = 7) @Optional String tdeCredentialPassword) {
    // dbInstanceIdentifier and dbSnapshotIdentifier are the only required inputs. Both engine and
    // dbInstanceClass are optional here, so either one may be forwarded as null.
    try {
      // dbInstanceIdentifier comes directly before dbSnapshotIdentifier, both in the declaration
      // and in this call. Since both are Strings, only their position tells the service which is
      // which.
      return rdsService.restoreDbInstanceFromDbSnapshot(config, client, autoMinorVersionUpgrade, availabilityZone,
                                                        copyTagsToSnapshot, dbInstanceClass, dbInstanceIdentifier,
                                                        dbSnapshotIdentifier, dbName, dbSubnetGroupName, domain,
                                                        domainIAMRoleName, enableIAMDatabaseAuthentication, engine, iops,
                                                        licenseModel, multiAZ, optionGroupName, port, publiclyAccessible,
                                                        storageType, tags, tdeCredentialArn, tdeCredentialPassword);
    } catch (ModuleException me) {
      // The label here matches the Java method name exactly, so searching the log for the
      // operation name finds its failures.
      logger.warn("Error while executing restoreDbInstanceFromDbSnapshot operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Restores a DB instance to an arbitrary point in time.
   */
  public DBInstance restoreDbInstanceToPointInTime(@Config RDSConfiguration config,
                                                   @Connection RDSClient client,
                                                   @DisplayName("Auto Minor Version Upgrade") @Optional(defaultValue = "false") boolean autoMinorVersionUpgrade,
                                                   @DisplayName("Availability Zone") @Placement(order = 1) @Optional String availabilityZone,
                                                   @DisplayName("Copy Tags to Snapshot") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 1) @Optional(defaultValue = "false") boolean copyTagsToSnapshot,
                                                   @DisplayName("DB Instance Class") @Placement(order = 2) @Optional String dbInstanceClass,
                                                   @DisplayName("DB Name") @Placement(order = 3) @Optional String dbName,
                                                   @DisplayName("DB Subnet Group Name") @Placement(tab = SECURITY, order = 1) @Optional String dbSubnetGroupName,
                                                   @Placement(order = 4) @Optional String domain,
                                                   @DisplayName("Domain IAM Role Name") @Placement(tab = SECURITY, order = 2) @Optional String domainIAMRoleName,
                                                   @DisplayName("Enable IAM Database Authentication") @Placement(tab = SECURITY, order = 3) @Optional(defaultValue = "false") boolean enableIAMDatabaseAuthentication,
                                                   @Placement(order = 5) @Optional String engine,
                                                   @DisplayName("IOPS") @Placement(order = 6) @Optional Integer iops,
                                                   @DisplayName("License Model") @Placement(tab = SECURITY, order = 4) @Optional String licenseModel,
                                                   @DisplayName("Multi AZ") @Placement(order = 7) @Optional(defaultValue = "false") boolean multiAZ,
                                                   @DisplayName("Option Group Name") @Placement(order = 8) @Optional String optionGroupName,
                                                   @Placement(order = 9) @Optional Integer port,
                                                   @DisplayName("Publicly Accessible") @Placement(tab = SECURITY, order = 5) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                                   @DisplayName("Restore Time") @Placement(order = 10) @Optional Date restoreTime,
                                                   @DisplayName("Source DB Instance Identifier") @Placement(order = 11) String sourceDbInstanceIdentifier,
                                                   @DisplayName("Storage Type") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 2) @Optional String storageType,
                                                   @Placement(order = 12) @Optional List<Tag> tags,
                                                   @DisplayName("Target DB Instance Identifier") @Placement(order = 13) String targetDbInstanceIdentifier,
                                                   @DisplayName("TDE Credential ARN") @Placement(tab = SECURITY, order = 6) @Optional String tdeCredentialArn,
                                                   @DisplayName("TDE Credential Password") @Placement(tab = SECURITY, order = 7) @Optional String tdeCredentialPassword,
                                                   @DisplayName("Use Latest Restorable Time") @Placement(order = 14) @Optional(defaultValue = "false") boolean useLatestRestorableTime) {
    // restoreTime is optional, and useLatestRestorableTime defaults to false. Both are forwarded
    // without being reconciled. A call that sets a time and also turns on the flag, or sets
    // neither, is passed through, and accepting or refusing it is left to the service.
    try {
      // The two required identifiers are separated in this call. sourceDbInstanceIdentifier
      // follows restoreTime, and targetDbInstanceIdentifier follows tags, matching the service
      // signature position for position. Both are Strings, so exchanging their positions would
      // compile.
      return rdsService.restoreDbInstanceToPointInTime(config, client, autoMinorVersionUpgrade, availabilityZone,
                                                       copyTagsToSnapshot, dbInstanceClass, dbName, dbSubnetGroupName, domain,
                                                       domainIAMRoleName, enableIAMDatabaseAuthentication, engine, iops,
                                                       licenseModel, multiAZ, optionGroupName, port, publiclyAccessible,
                                                       restoreTime, sourceDbInstanceIdentifier, storageType, tags,
                                                       targetDbInstanceIdentifier, tdeCredentialArn, tdeCredentialPassword,
                                                       useLatestRestorableTime);
    } catch (ModuleException me) {
      // The message is built by string concatenation before the call, so the text is assembled
      // whenever this block runs, whatever the logger's level.
      logger.warn("Error while executing restoreDbInstanceToPointInTime operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Creates a DB instance that acts as a Read Replica of a source DB instance.
   */
  public DBInstance createDbInstanceReadReplica(@Config RDSConfiguration config,
                                                @Connection RDSClient client,
                                                @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                                @DisplayName("Source DB Instance Identifier") String sourceDbInstanceIdentifier,
                                                @DisplayName("DB Instance Class") @Placement(order = 1) @Optional String dbInstanceClass,
                                                @DisplayName("Availability Zone") @Placement(order = 2) @Optional String availabilityZone,
                                                @Placement(order = 3) @Optional Integer port,
                                                @DisplayName("Auto Minor Version Upgrade") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 1) @Optional(defaultValue = "false") boolean autoMinorVersionUpgrade,
                                                @DisplayName("IOPS") @Placement(order = 4) @Optional Integer iops,
                                                @DisplayName("Option Group Name") @Placement(order = 5) @Optional String optionGroupName,
                                                @DisplayName("Publicly Accessible") @Placement(tab = SECURITY, order = 1) @Optional(defaultValue = "false") boolean publiclyAccessible,
                                                @Placement(order = 6) @Optional List<Tag> tags,
                                                @DisplayName("DB Subnet Group Name") @Placement(tab = SECURITY, order = 2) @Optional String dbSubnetGroupName,
                                                @DisplayName("Storage Type") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 2) @Optional String storageType,
                                                @DisplayName("Copy Tags to Snapshot") @Placement(tab = STORAGE_AND_MAINTENANCE, order = 3) @Optional(defaultValue = "false") boolean copyTagsToSnapshot,
                                                @DisplayName("Monitoring Interval") @Placement(tab = MONITORING, order = 1) @Optional Integer monitoringInterval,
                                                @DisplayName("Monitoring Role ARN") @Placement(tab = MONITORING, order = 2) @Optional String monitoringRoleArn,
                                                @DisplayName("KMS Key ID") @Placement(tab = SECURITY, order = 3) @Optional String kmsKeyId,
                                                @DisplayName("Pre-Signed URL") @Placement(tab = SECURITY, order = 4) @Optional String preSignedUrl,
                                                @DisplayName("Enable IAM Database Authentication") @Placement(tab = SECURITY, order = 5) @Optional(defaultValue = "false") boolean enableIamDatabaseAuthentication,
                                                @DisplayName("Source Region") @Placement(order = 7) @Optional String sourceRegion) {
    // The two instance identifiers are the only required inputs, and they are the only ones
    // without @Placement. kmsKeyId, preSignedUrl and sourceRegion are all optional and reach the
    // service as null when blank.
    try {
      // tags is a List passed by reference. This layer neither copies nor checks its entries, so a
      // null list and an empty list arrive at the service as different inputs.
      return rdsService.createDBInstanceReadReplica(config, client, dbInstanceIdentifier, sourceDbInstanceIdentifier,
                                                    dbInstanceClass, availabilityZone, port, autoMinorVersionUpgrade, iops,
                                                    optionGroupName, publiclyAccessible, tags, dbSubnetGroupName, storageType,
                                                    copyTagsToSnapshot, monitoringInterval, monitoringRoleArn, kmsKeyId,
                                                    preSignedUrl, enableIamDatabaseAuthentication, sourceRegion);
    } catch (ModuleException me) {
      // As in every operation here, the warning records only the message text. The stack trace
      // remains available on the rethrown exception for whatever handles it.
      logger.warn("Error while executing createDBInstanceReadReplica operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Returns information about reserved DB instances for this account, or about a specified reserved DB instance.
   */
  public DescribeReservedDBInstancesResult describeReservedDbInstances(@Config RDSConfiguration config,
                                                                       @Connection RDSClient client,
                                                                       @DisplayName("Reserved DB Instance ID") @Optional String reservedDbInstanceId,
                                                                       @DisplayName("Reserved DB Instances Offering ID") @Optional String reservedDbInstancesOfferingId,
                                                                       @DisplayName("DB Instance Class") @Optional String dbInstanceClass,
                                                                       @Optional String duration,
                                                                       @DisplayName("Product Description") @Optional String productDescription,
                                                                       @DisplayName("Offering Type") @Optional String offeringType,
                                                                       @DisplayName("Multi AZ") @Optional(defaultValue = "false") boolean multiAZ) {
    // Every filter is optional, including both IDs. multiAZ is the exception: as a primitive
    // boolean it always has a value, so the service receives false, not an absent value, when the
    // user leaves it unset.
    try {
      // duration is a String here but an Integer in describeEvents. Each is forwarded in the type
      // its service method accepts, so the two operations' inputs are not interchangeable.
      return rdsService.describeReservedDBInstances(config, client, reservedDbInstanceId, reservedDbInstancesOfferingId,
                                                    dbInstanceClass, duration, productDescription, offeringType, multiAZ);
    } catch (ModuleException me) {
      logger.warn("Error while executing describeReservedDBInstances operation : " + me.getMessage());
      // Propagating the exception means a failed lookup never returns an empty result. The caller
      // sees an error, not a result with nothing in it.
      throw me;
    }
  }

  /**
   * Returns information about available reserved DB instance offerings.
   */
  public DescribeReservedDBInstancesOfferingsResult describeReservedDbInstancesOfferings(@Config RDSConfiguration config,
                                                                                         @Connection RDSClient client,
                                                                                         @DisplayName("DB Instance Class") @Optional String dbInstanceClass,
                                                                                         @Optional String duration,
                                                                                         @DisplayName("Multi AZ") @Optional(defaultValue = "false") boolean multiAZ,
                                                                                         @DisplayName("Offering Type") @Optional String offeringType,
                                                                                         @DisplayName("Product Description") @Optional String productDescription,
                                                                                         @DisplayName("Reserved DB Instances Offering ID") @Optional String reservedDbInstancesOfferingId) {
    // Accepts the same filters as describeReservedDbInstances except the reserved instance ID, but
    // in a different order. The call follows this method's own declaration order, not the
    // sibling's.
    try {
      // multiAZ sits third here, between two Strings. Moving it in either list is caught by the
      // compiler only where the type changes, not where two String arguments trade places.
      return rdsService.describeReservedDBInstancesOfferings(config, client, dbInstanceClass, duration, multiAZ, offeringType,
                                                             productDescription, reservedDbInstancesOfferingId);
    } catch (ModuleException me) {
      logger.warn("Error while executing describeReservedDBInstancesOfferings operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Returns events related to DB instances, DB security groups, DB snapshots, and DB parameter groups.
   */
  public DescribeEventsResult describeEvents(@Config RDSConfiguration config,
                                             @Connection RDSClient client,
                                             @Optional Integer duration,
                                             @DisplayName("End Time") @Optional Date endTime,
                                             @DisplayName("Event Categories") @Optional List<String> eventCategories,
                                             @DisplayName("Source Identifier") @Optional String sourceIdentifier,
                                             @DisplayName("Source Type") @Optional String sourceType,
                                             @DisplayName("Start Time") @Optional Date startTime) {
    // startTime, endTime and duration are all optional and are forwarded independently. Nothing
    // here checks that startTime comes before endTime, or reconciles a duration with an explicit
    // start and end.
    try {
      // eventCategories is passed through as given. A null list, an empty list and a list with
      // duplicate entries each reach the service as they are.
      return rdsService.describeEvents(config, client, duration, endTime, eventCategories, sourceIdentifier, sourceType,
                                       startTime);
    } catch (ModuleException me) {
      // The warning is emitted only for ModuleException. Other runtime failures from the service
      // leave this method without a log line of their own.
      logger.warn("Error while executing describeEvents operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Purchases a reserved DB instance offering.
   */
  public ReservedDBInstance purchaseReservedDbInstancesOffering(@Config RDSConfiguration config,
                                                                @Connection RDSClient client,
                                                                @DisplayName("Reserved DB Instances Offering ID") String reservedDbInstancesOfferingId,
                                                                @DisplayName("DB Instance Count") @Optional Integer dbInstanceCount,
                                                                @DisplayName("Reserved DB Instance ID") @Optional String reservedDbInstanceId,
                                                                @Optional List<Tag> tags) {
    // Only the offering ID is required. dbInstanceCount is an Integer rather than an int, so an
    // omitted count arrives at the service as null, not 0.
    try {
      // reservedDbInstancesOfferingId and reservedDbInstanceId are both Strings, with the Integer
      // count between them. Keep that order aligned with the service signature when editing.
      return rdsService.purchaseReservedDBInstancesOffering(config, client, reservedDbInstancesOfferingId, dbInstanceCount,
                                                            reservedDbInstanceId, tags);
    } catch (ModuleException me) {
      // The label names the service-side action. Keep it in step with the call above when
      // renaming, so log searches stay accurate.
      logger.warn("Error while executing purchaseReservedDBInstancesOffering operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Creates a DB snapshot.
   */
  public DBSnapshot createDbSnapshot(@Config RDSConfiguration config,
                                     @Connection RDSClient client,
                                     @DisplayName("DB Instance Identifier") String dbInstanceIdentifier,
                                     @DisplayName("DB Snapshot Identifier") String dbSnapshotIdentifier,
                                     @Optional List<Tag> tags) {
    // Both identifiers are required, and tags is the only optional input. A blank tags field is
    // forwarded as null, not as an empty list.
    try {
      // dbInstanceIdentifier precedes dbSnapshotIdentifier here and in the declaration. Both are
      // Strings, so only their position distinguishes them for the service.
      return rdsService.createDBSnapshot(config, client, dbInstanceIdentifier, dbSnapshotIdentifier, tags);
    } catch (ModuleException me) {
      logger.warn("Error while executing createDBSnapshot operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Deletes a DB snapshot.
   */
  public DBSnapshot deleteDbSnapshot(@Config RDSConfiguration config,
                                     @Connection RDSClient client,
                                     @DisplayName("DB Snapshot Identifier") String dbSnapshotIdentifier) {
    // Takes a single required identifier. Returns the DBSnapshot the service produces, without any
    // further lookup here.
    try {
      return rdsService.deleteDBSnapshot(config, client, dbSnapshotIdentifier);
    } catch (ModuleException me) {
      // On failure, the warning and the rethrow are the only effects. Nothing is retried, and no
      // fallback value is returned.
      logger.warn("Error while executing deleteDBSnapshot operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Modifies a DB snapshot.
   */
  public DBSnapshot modifyDbSnapshot(@Config RDSConfiguration config,
                                     @Connection RDSClient client,
                                     @DisplayName("DB Snapshot Identifier") String dbSnapshotIdentifier,
                                     @DisplayName("Engine Version") @Optional String engineVersion) {
    // engineVersion is the only optional input. When it is left blank, null is forwarded, and this
    // method does not reject a call that names a snapshot but supplies no new value.
    try {
      // The returned DBSnapshot is whatever the service produces for this request. This layer does
      // not compare it with the requested engine version.
      return rdsService.modifyDBSnapshot(config, client, dbSnapshotIdentifier, engineVersion);
    } catch (ModuleException me) {
      logger.warn("Error while executing modifyDBSnapshot operation : " + me.getMessage());
      throw me;
    }
  }

  /**
   * Returns information about DB snapshots.
   */
  public DescribeDBSnapshotsResult describeDbSnapshots(@Config RDSConfiguration config,
                                                       @Connection RDSClient client,
                                                       @DisplayName("DB Instance Identifier") @Optional String dbInstanceIdentifier,
                                                       @DisplayName("DB Snapshot Identifier") @Optional String dbSnapshotIdentifier,
                                                       @DisplayName("Include Public") @Optional(defaultValue = "false") boolean includePublic,
                                                       @DisplayName("Include Shared") @Optional(defaultValue = "false") boolean includeShared,
                                                       @DisplayName("Snapshot Type") @Optional String snapshotType,
                                                       @Optional Collection<Filter> filters) {
    // includePublic and includeShared default to false and always reach the service as booleans,
    // never null. The other four inputs are optional and arrive as null when blank.
    try {
      // The two identifiers are adjacent Strings, followed by the two booleans. Swapping the
      // identifiers or the flags would compile and quietly change which snapshots are asked for.
      return rdsService.describeDBSnapshots(config, client, dbInstanceIdentifier, dbSnapshotIdentifier, includePublic,
                                            includeShared, snapshotType, filters);
    } catch (ModuleException me) {
      // This is the last operation in the class, and it uses the same pattern as the rest. Any new
      // operation added here should log its own label and rethrow the same exception, so failures
      // stay consistent across the class.
      logger.warn("Error while executing describeDBSnapshots operation : " + me.getMessage());
      throw me;
    }
  }

}
