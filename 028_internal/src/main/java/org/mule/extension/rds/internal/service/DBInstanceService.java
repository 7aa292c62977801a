package org.mule.extension.rds.internal.service;

import java.time.LocalDateTime;
import java.util.Collection;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.rds.api.model.DBInstance;
import org.mule.extension.rds.api.model.Tag;
import org.mule.extension.rds.internal.operation.group.MonitoringParameterGroup;
import org.mule.extension.rds.internal.operation.group.dbinstance.CreationDBInstanceParameterGroup;
import org.mule.extension.rds.internal.operation.group.dbinstance.ModificationDBInstanceParameterGroup;
import org.mule.extension.rds.internal.operation.group.security.CreationSecurityParameterGroup;
import org.mule.extension.rds.internal.operation.group.security.ModificationSecurityParameterGroup;
import org.mule.extension.rds.internal.operation.group.storage.CreationStorageAndMaintenanceParameterGroup;
import org.mule.extension.rds.internal.operation.group.storage.ModificationStorageAndMaintenanceParameterGroup;

/**
 * Operations on single DB instances. RDS applies these changes asynchronously, so each returned
 * model shows the instance as reported when the call returned. Its status may be one such as
 * creating or rebooting rather than the final state. In restoreDbInstanceToPointInTime the
 * primitive booleans can't be null, so a value is always passed for them. Iops and port are boxed
 * and may be null to mean unset. restoreTime is a LocalDateTime, which carries no zone, so callers
 * must pass the UTC wall-clock time its description requires.
 */
public interface DBInstanceService extends ConnectorService {

  /**
   * Creates a new DB Instance.
   *
   * @param storageAndMaintenanceGroup Connector parameter group with creation storage and maintenance attributes
   * @param securityGroup              Connector parameter group with security attributes
   * @param monitoringGroup            Connector parameter group with monitoring attributes
   * @param dbInstanceGroup            Connector parameter group with DB instance creation attributes
   * @return The created DB Instance
   */
  DBInstance createDbInstance(CreationStorageAndMaintenanceParameterGroup storageAndMaintenanceGroup,
                              CreationSecurityParameterGroup securityGroup, MonitoringParameterGroup monitoringGroup,
                              CreationDBInstanceParameterGroup dbInstanceGroup);

  /**
   * Modifies a DB Instance.
   *
   * @param storageAndMaintenanceGroup Connector parameter group with modification storage and maintenance attributes
   * @param securityGroup              Connector parameter group with security attributes
   * @param monitoringGroup            Connector parameter group with monitoring attributes
   * @param dbInstanceGroup            Connector parameter group with DB instance modification attributes
   * @return The modified DB Instance
   */
  DBInstance modifyDbInstance(ModificationStorageAndMaintenanceParameterGroup storageAndMaintenanceGroup,
                              ModificationSecurityParameterGroup securityGroup, MonitoringParameterGroup monitoringGroup,
                              ModificationDBInstanceParameterGroup dbInstanceGroup);

  /**
   * Deletes a DB Instance. This action is not reversible.
   *
   * @param dbInstanceIdentifier     The DB Instance identifier for the DB Instance to be deleted.
   * @param finalDBSnapshotIdentifier The DBSnapshotIdentifier of the new DBSnapshot created when SkipFinalSnapshot is set to false
   * @param skipFinalSnapshot        Specify true to skip the creation of a final DB Instance snapshot before deleting the
   *                                 instance. Default: false
   * @return The deleted DB Instance.
   */
  DBInstance deleteDBInstance(String dbInstanceIdentifier, String finalDBSnapshotIdentifier, Boolean skipFinalSnapshot);

  /**
   * Starts a DB Instance that was stopped using the AWS console, the stop DB Instance action, or the StopDBInstance service
   * action.
   *
   * @param dbInstanceIdentifier The user-supplied instance identifier. This parameter is stored as a lowercase string.
   * @return The started DB Instance.
   */
  DBInstance startDBInstance(String dbInstanceIdentifier);

  /**
   * Stops a DB Instance. When you stop a DB Instance, Amazon RDS retains the DB Instance's metadata, including its endpoint,
   * DB Parameter Group, and Option Group membership. Amazon RDS also retains the transaction logs so you can do a point-in-time
   * restore if necessary.
   *
   * @param dbInstanceIdentifier   The user-supplied instance identifier.
   * @param dbSnapshotIdentifier The user-supplied instance snapshot identifier. If this parameter is specified, a snapshot of
   *                             the DB Instance is created before the DB Instance is stopped. The default is not to create a
   *                             snapshot.
   * @return The stopped DB Instance.
   */
  DBInstance stopDBInstance(String dbInstanceIdentifier, String dbSnapshotIdentifier);

  /**
   * You might need to reboot your DB Instance, usually for maintenance reasons. For example, if you make certain modifications,
   * or if you change the DB Parameter Group associated with the DB Instance, you must reboot the instance for the changes to
   * take effect. Rebooting a DB Instance restarts the database engine service. Rebooting a DB Instance results in a momentary
   * outage of the instance, during which the DB Instance status is set to rebooting. If the RDS instance is configured for MultiAZ,
   * it is possible that the reboot will be conducted through a failover. An Amazon RDS event is created when the reboot is
   * completed.
   *
   * If your DB Instance is deployed in multiple Availability Zones, you can force a failover from one AZ to the other during the
   * reboot. You might force a failover to test the availability of your DB Instance deployment or to restore operations to the
   * original AZ after a failover occurs.
   *
   * The time required to reboot is a function of the specific database engine's crash recovery process. To improve the reboot
   * time, we recommend that you reduce database activities as much as possible during the reboot process to reduce rollback
   * activity for in-transit transactions.
   *
   * @param dbInstanceIdentifier The DB Instance identifier. This parameter is stored as a lowercase string.
   * @param forceFailover        When true, the reboot will be conducted through a MultiAZ failover.
   *                             Constraint: You can't specify true if the instance is not configured for MultiAZ.
   * @return The rebooting DB Instance.
   */
  DBInstance rebootDBInstance(String dbInstanceIdentifier, Boolean forceFailover);

  /**
   * Restores a DB Instance to an arbitrary point-in-time. Users can restore to any point in time before the latestRestorableTime
   * for up to backupRetentionPeriod days. The target DB Instance is created from the source DB Instance with the same
   * configuration as the original DB Instance, except that the new RDS DB Instance is created with the default DB Security Group.
   *
   * @param autoMinorVersionUpgrade             Indicates that minor engine upgrades are applied automatically to the DB
   *                                            Instance during the maintenance window.
   * @param availabilityZone                    The Availability Zone (AZ) where the database will be created.
   *                                            Default: A random, system-chosen Availability Zone in the endpoint's region.
   *                                            constraint: The AvailabilityZone parameter can't be specified if the MultiAZ
   *                                            parameter is set to true. The specified Availability Zone must be in the same
   *                                            region as the current endpoint.
   * @param copyTagsToSnapshot                  True to copy all tags from the restored DB instance to snapshots of the
   *                                            DB Instance; otherwise false. The default is false.
   * @param dbInstanceClass                     The compute and memory capacity of the DB Instance, for example db.m4.large.
   *                                            Not all DB Instance classes are available in all AWS regions, or for all
   *                                            database engines.
   * @param dbName                              The database name for the restored DB Instance. This parameter doesn't apply
   *                                            to the MySQL or MariaDB engines.
   * @param dbSubnetGroupName                   The DB Subnet Group name to use for the new instance.
   * @param domain                              Specify the Active Directory Domain to restore the instance in.
   * @param engine                              The database engine to use for the new DB Instance.
   * @param iamDatabaseAuthenticationEnabled    True to enable mapping of AWS IAM accounts to database accounts; otherwise false.
   * @param licenseModel                        License model information for the restored DB Instance.
   * @param iops                                Specifies the Provisioned IOPS (I/O operations per second) to be initially
   *                                            allocated for the DB Instance.
   * @param optionGroupName                     The name of the option group to be used for the restored DB Instance.
   *                                            Permanent options, such as the TDE option for Oracle Advanced Security TDE,
   *                                            can't be removed from an option group, and that option group can't be removed
   *                                            from a DB Instance once it is associated with a DB Instance.
   * @param publiclyAccessible                  Specifies the accessibility options for the DB Instance. A value of true
   *                                            specifies an Internet-facing instance with a publicly resolvable DNS name,
   *                                            which resolves to a public IP address. A value of false specifies an internal
   *                                            instance with a DNS name that resolves to a private IP address.
   *                                            Default: The default behavior varies depending on whether a VPC has been
   *                                            requested or not. The following list shows the default behavior in each case.
   *                                            Default VPC: true. VPC: false. If no DB Subnet Group has ben specified as
   *                                            part of the request and the PubliclyAccessible value has not been set,
   *                                            the DB Instance will be publicly accessible. If a specific DB Subnet Group
   *                                            has been specified as part of the request and the PubliclyAccessible
   *                                            value has not been set, the DB Instance will be private.
   * @param storageType                         Specifies the storage type to be associated with the DB Instance.
   *                                            Values: standard | gp2 | io1. If you specify io1, you must also include a
   *                                            value for the Iops parameter.
   *                                            Default: io1 if the Iops parameter is present; otherwise gp2.
   * @param port                                The port number on which the database accepts connections.
   *                                            Default: The same port as the original DB Instance.
   *                                            Valid values: 1150-65535.
   * @param useLatestRestorableTime             Specifies whether (true) or not (false) the DB Instance is restored
   *                                            from the latest backup time.
   *                                            Default: false
   *                                            Constraints: Cannot be specified if RestoreTime parameter is provided.
   * @param restoreTime                         The date and time to restore from. Valid Values: Value must be a
   *                                            UTC time, Value must be before the latest restorable time for the DB Instance,
   *                                            Cannot be specified if UseLatestRestorableTime parameter is true, Example:
   *                                            2009-09-07T23:45:00Z
   * @param sourceDbInstanceIdentifier          The identifier of the source DB Instance from which to restore.
   *                                            Constraints: Must match the identifier of an existing DB Instance.
   * @param targetDbInstanceIdentifier          The name of the new database instance to be created.
   * @param tags                                A list of tags.
   * @param tdeCredentialArn                    The ARN from the key store with which to associate the instance for TDE
   *                                            encryption.
   * @param tdeCredentialPassword               The password for the given ARN from the key store in order to access the device.
   * @param vpcSecurityGroupIds                 A list of Amazon EC2 VPC security groups to associate with this DB Instance.
   * @param multiAZ                             Specifies if the DB Instance is a Multi-AZ deployment.
   *                                            constraint: You can't specify the AvailabilityZone parameter if the DB Instance
   *                                            is a Multi-AZ deployment.
   * @return The restored DB Instance
   */
  DBInstance restoreDbInstanceToPointInTime(boolean autoMinorVersionUpgrade, String availabilityZone,
                                             boolean copyTagsToSnapshot, String dbInstanceClass, String dbName,
                                             String dbSubnetGroupName, String domain, String engine,
                                             boolean iamDatabaseAuthenticationEnabled, String licenseModel, Integer iops,
                                             String optionGroupName, boolean publiclyAccessible, String storageType,
                                             Integer port, boolean useLatestRestorableTime, LocalDateTime restoreTime,
                                             String sourceDbInstanceIdentifier, String targetDbInstanceIdentifier,
                                             Collection<Tag> tags, String tdeCredentialArn, String tdeCredentialPassword,
                                             String vpcSecurityGroupIds, boolean multiAZ);

}
