/*
 * Turns extension operations on Amazon RDS database instances, snapshots, reserved instances and
 * events into AWS SDK for Java requests, and maps the SDK's responses back into the extension's
 * own model types. Each public method copies its arguments onto one SDK request object and sends
 * it through the synchronous client taken from the RDSClient argument. It then passes the SDK
 * result to an RDSModelFactory wrap method; tag and filter collections from the extension model
 * are converted by RDSModelFactory before they are placed on requests. The five describe
 * operations follow the response marker, resending the same request until no marker comes back,
 * and return all pages merged into one result. Any exception raised while building, sending or
 * wrapping goes to getModuleException, and the unchecked exception it returns is thrown instead.
 * The class holds no instance state, so every input arrives as a parameter and no call order is
 * required.
 */
package org.mule.extension.rds.internal.service;

import static org.mule.extension.rds.internal.error.util.RDSErrorUtils.getModuleException;

import com.amazonaws.services.rds.model.CreateDBInstanceReadReplicaRequest;
import com.amazonaws.services.rds.model.CreateDBInstanceRequest;
import com.amazonaws.services.rds.model.CreateDBSnapshotRequest;
import com.amazonaws.services.rds.model.DeleteDBInstanceRequest;
import com.amazonaws.services.rds.model.DeleteDBSnapshotRequest;
import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsRequest;
import com.amazonaws.services.rds.model.DescribeEventsRequest;
import com.amazonaws.services.rds.model.DescribeReservedDBInstancesOfferingsRequest;
import com.amazonaws.services.rds.model.DescribeReservedDBInstancesRequest;
import com.amazonaws.services.rds.model.Event;
import com.amazonaws.services.rds.model.ModifyDBInstanceRequest;
import com.amazonaws.services.rds.model.ModifyDBSnapshotRequest;
import com.amazonaws.services.rds.model.PurchaseReservedDBInstancesOfferingRequest;
import com.amazonaws.services.rds.model.RebootDBInstanceRequest;
import com.amazonaws.services.rds.model.ReservedDBInstance;
import com.amazonaws.services.rds.model.ReservedDBInstancesOffering;
import com.amazonaws.services.rds.model.RestoreDBInstanceFromDBSnapshotRequest;
import com.amazonaws.services.rds.model.RestoreDBInstanceToPointInTimeRequest;
import com.amazonaws.services.rds.model.StartDBInstanceRequest;
import com.amazonaws.services.rds.model.StopDBInstanceRequest;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.mule.extension.rds.api.model.DBInstance;
import org.mule.extension.rds.api.model.DBSnapshot;
import org.mule.extension.rds.api.model.DescribeDBInstancesResult;
import org.mule.extension.rds.api.model.DescribeDBSnapshotsResult;
import org.mule.extension.rds.api.model.DescribeEventsResult;
import org.mule.extension.rds.api.model.DescribeReservedDBInstancesOfferingsResult;
import org.mule.extension.rds.api.model.DescribeReservedDBInstancesResult;
import org.mule.extension.rds.api.model.Filter;
import org.mule.extension.rds.api.model.Tag;
import org.mule.extension.rds.internal.config.RDSConfiguration;
import org.mule.extension.rds.internal.provider.RDSClient;
import org.mule.extension.rds.internal.util.RDSModelFactory;

/**
 * Stateless facade over the RDS sync client: the only field is a static constant, so one instance
 * can be reused for any number of calls, and each call depends only on its arguments and on the
 * client it is given.
 */
public class RDSService {

  /**
   * Page size sent only by describeDBSnapshots; it limits how many snapshots each single response
   * holds, not how many are returned overall, because the marker loop keeps fetching until the
   * last page. For example, 45 matching snapshots take three calls returning 20, 20 and 5.
   */
  private static final int MAX_RESULTS_FOR_DESCRIBE_DB_SNAPSHOTS_PAGINATED_OUTPUT = 20;

  /**
   * Creates a new DB instance from the supplied settings and returns the created instance as the
   * extension's DBInstance model. Primitive boolean parameters are autoboxed to non-null values,
   * so flags such as multiAZ or publiclyAccessible are always sent as explicit true or false;
   * object parameters such as Integer and String may be null, which leaves the matching request
   * field null.
   */
  public DBInstance createDbInstance(RDSConfiguration config,
                                     RDSClient client,
                                     Integer allocatedStorage,
                                     boolean autoMinorVersionUpgrade,
                                     String availabilityZone,
                                     Integer backupRetentionPeriod,
                                     String characterSetName,
                                     boolean copyTagsToSnapshot,
                                     String dBClusterIdentifier,
                                     String dBInstanceClass,
                                     String dBInstanceIdentifier,
                                     String dBName,
                                     String dBParameterGroupName,
                                     Collection<String> dBSecurityGroups,
                                     String dBSubnetGroupName,
                                     String domain,
                                     String domainIAMRoleName,
                                     boolean enableIAMDatabaseAuthentication,
                                     String engine,
                                     String engineVersion,
                                     Integer iops,
                                     String kmsKeyId,
                                     String licenseModel,
                                     String masterUsername,
                                     String masterUserPassword,
                                     Integer monitoringInterval,
                                     String monitoringRoleArn,
                                     boolean multiAZ,
                                     String optionGroupName,
                                     Integer port,
                                     String preferredBackupWindow,
                                     String preferredMaintenanceWindow,
                                     Integer promotionTier,
                                     boolean publiclyAccessible,
                                     boolean storageEncrypted,
                                     String storageType,
                                     Collection<Tag> tags,
                                     String tdeCredentialArn,
                                     String tdeCredentialPassword,
                                     String timezone,
                                     Collection<String> vpcSecurityGroupIds) {

    // The whole build, send and wrap sequence sits inside one try, so a failure in tag conversion
    // or in wrapping the response is reported the same way as a service error.
    try {
      // Every parameter is copied onto the request with the fluent with-setters, which return the
      // same request object; the order of these calls has no effect, because each one sets a
      // separate field.
      CreateDBInstanceRequest request = new CreateDBInstanceRequest()
          .withDBName(dBName)
          .withAllocatedStorage(allocatedStorage)
          .withDBInstanceIdentifier(dBInstanceIdentifier)
          .withDBInstanceClass(dBInstanceClass)
          .withEngine(engine)
          .withMasterUsername(masterUsername)
          .withMasterUserPassword(masterUserPassword)
          .withDBSecurityGroups(dBSecurityGroups)
          .withVpcSecurityGroupIds(vpcSecurityGroupIds)
          .withAvailabilityZone(availabilityZone)
          .withDBSubnetGroupName(dBSubnetGroupName)
          .withPreferredMaintenanceWindow(preferredMaintenanceWindow)
          .withDBParameterGroupName(dBParameterGroupName)
          .withBackupRetentionPeriod(backupRetentionPeriod)
          .withPreferredBackupWindow(preferredBackupWindow)
          .withPort(port)
          .withMultiAZ(multiAZ)
          .withEngineVersion(engineVersion)
          .withAutoMinorVersionUpgrade(autoMinorVersionUpgrade)
          .withLicenseModel(licenseModel)
          .withIops(iops)
          .withOptionGroupName(optionGroupName)
          .withCharacterSetName(characterSetName)
          .withPubliclyAccessible(publiclyAccessible)
          .withStorageType(storageType)
          .withTags(RDSModelFactory.wrapTagList(tags))
          .withDBClusterIdentifier(dBClusterIdentifier)
          .withTdeCredentialArn(tdeCredentialArn)
          .withTdeCredentialPassword(tdeCredentialPassword)
          .withStorageEncrypted(storageEncrypted)
          .withKmsKeyId(kmsKeyId)
          .withDomain(domain)
          .withCopyTagsToSnapshot(copyTagsToSnapshot)
          .withMonitoringInterval(monitoringInterval)
          .withMonitoringRoleArn(monitoringRoleArn)
          .withDomainIAMRoleName(domainIAMRoleName)
          .withPromotionTier(promotionTier)
          .withTimezone(timezone)
          .withEnableIAMDatabaseAuthentication(enableIAMDatabaseAuthentication);

      // The SDK createDBInstance call blocks until the service answers, and its returned instance
      // description is converted by RDSModelFactory.wrapDBInstance before it reaches the caller.
      return RDSModelFactory.wrapDBInstance(client.getSyncClient().createDBInstance(request));
    } catch (final Exception e) {
      // Catches any Exception, checked or unchecked, and rethrows what getModuleException builds
      // from it; because the method declares no checked exceptions, that returned value must be
      // unchecked.
      throw getModuleException(e);
    }

  }

  /**
   * Deletes one DB instance, either taking a final snapshot under finalDBSnapshotIdentifier or
   * skipping it. skipFinalSnapshot is a boxed Boolean, unlike the primitive flags in other
   * methods, so a null here leaves the request's flag unset rather than sending false.
   */
  public DBInstance deleteDBInstance(RDSConfiguration config,
                                     RDSClient client,
                                     String dBInstanceIdentifier,
                                     String finalDBSnapshotIdentifier,
                                     Boolean skipFinalSnapshot) {

    try {
      // Both the final snapshot identifier and the skip flag are always passed through as given;
      // this method does not check whether they agree with each other, so any conflict is left to
      // the service to reject.
      DeleteDBInstanceRequest request = new DeleteDBInstanceRequest()
          .withDBInstanceIdentifier(dBInstanceIdentifier)
          .withFinalDBSnapshotIdentifier(finalDBSnapshotIdentifier)
          .withSkipFinalSnapshot(skipFinalSnapshot);

      // The SDK answers a delete with the instance's description, which is wrapped in the same way
      // as for create, so callers receive a DBInstance model here too.
      return RDSModelFactory.wrapDBInstance(client.getSyncClient().deleteDBInstance(request));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Starts a stopped DB instance by identifier and returns the instance description that the
   * service sends back.
   */
  public DBInstance startDBInstance(RDSConfiguration config,
                                    RDSClient client,
                                    String dBInstanceIdentifier) {

    try {
      // Only the instance identifier is set; every other field of the start request keeps the SDK
      // default.
      StartDBInstanceRequest dbInstanceRequest = new StartDBInstanceRequest().withDBInstanceIdentifier(dBInstanceIdentifier);
      return RDSModelFactory.wrapDBInstance(client.getSyncClient().startDBInstance(dbInstanceRequest));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Stops a DB instance by identifier, optionally naming a snapshot through dBSnapshotIdentifier;
   * a null snapshot identifier leaves that request field null.
   */
  public DBInstance stopDBInstance(RDSConfiguration config,
                                   RDSClient client,
                                   String dBInstanceIdentifier,
                                   String dBSnapshotIdentifier) {

    try {
      // Instance and snapshot identifiers are copied as given, with no validation; empty strings
      // are passed to the service unchanged.
      StopDBInstanceRequest stopDBInstanceRequest = new StopDBInstanceRequest()
          .withDBInstanceIdentifier(dBInstanceIdentifier)
          .withDBSnapshotIdentifier(dBSnapshotIdentifier);
      return RDSModelFactory.wrapDBInstance(client.getSyncClient().stopDBInstance(stopDBInstanceRequest));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Reboots a DB instance and returns its description. forceFailover is a boxed Boolean, so null
   * leaves the failover option unset instead of sending false.
   */
  public DBInstance rebootDBInstance(RDSConfiguration config,
                                     RDSClient client,
                                     String dBInstanceIdentifier,
                                     Boolean forceFailover) {

    try {
      // The request carries only the identifier and the failover flag, so the reboot uses the
      // instance's current settings.
      RebootDBInstanceRequest rebootDBInstanceRequest = new RebootDBInstanceRequest()
          .withDBInstanceIdentifier(dBInstanceIdentifier)
          .withForceFailover(forceFailover);
      return RDSModelFactory.wrapDBInstance(client.getSyncClient().rebootDBInstance(rebootDBInstanceRequest));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Changes settings of an existing DB instance, possibly renaming it through
   * newDBInstanceIdentifier. Primitive boolean parameters such as applyImmediately, multiAZ and
   * allowMajorVersionUpgrade are always sent as explicit values, so a caller cannot leave them
   * unchanged by omission; a null object parameter leaves that request field null.
   */
  public DBInstance modifyDbInstance(RDSConfiguration config,
                                     RDSClient client,
                                     Integer allocatedStorage,
                                     boolean allowMajorVersionUpgrade,
                                     boolean applyImmediately,
                                     boolean autoMinorVersionUpgrade,
                                     Integer backupRetentionPeriod,
                                     String cACertificateIdentifier,
                                     boolean copyTagsToSnapshot,
                                     String dBInstanceClass,
                                     String dBInstanceIdentifier,
                                     String dBParameterGroupName,
                                     Integer dBPortNumber,
                                     Collection<String> dBSecurityGroups,
                                     String dBSubnetGroupName,
                                     String domain,
                                     String domainIAMRoleName,
                                     boolean enableIAMDatabaseAuthentication,
                                     String engineVersion,
                                     Integer iops,
                                     String licenseModel,
                                     String masterUserPassword,
                                     Integer monitoringInterval,
                                     String monitoringRoleArn,
                                     boolean multiAZ,
                                     String newDBInstanceIdentifier,
                                     String optionGroupName,
                                     String preferredBackupWindow,
                                     String preferredMaintenanceWindow,
                                     Integer promotionTier,
                                     boolean publiclyAccessible,
                                     String storageType,
                                     String tdeCredentialArn,
                                     String tdeCredentialPassword,
                                     Collection<String> vpcSecurityGroupIds) {

    try {
      // Copies each parameter onto a single ModifyDBInstanceRequest; dBPortNumber is the port
      // field for this request type, whereas create and restore use withPort.
      ModifyDBInstanceRequest request = new ModifyDBInstanceRequest()
          .withAllocatedStorage(allocatedStorage)
          .withAllowMajorVersionUpgrade(allowMajorVersionUpgrade)
          .withApplyImmediately(applyImmediately)
          .withAutoMinorVersionUpgrade(autoMinorVersionUpgrade)
          .withBackupRetentionPeriod(backupRetentionPeriod)
          .withCACertificateIdentifier(cACertificateIdentifier)
          .withCopyTagsToSnapshot(copyTagsToSnapshot)
          .withDBInstanceClass(dBInstanceClass)
          .withDBInstanceIdentifier(dBInstanceIdentifier)
          .withDBParameterGroupName(dBParameterGroupName)
          .withDBPortNumber(dBPortNumber)
          .withDBSecurityGroups(dBSecurityGroups)
          .withDBSubnetGroupName(dBSubnetGroupName)
          .withDomain(domain)
          .withDomainIAMRoleName(domainIAMRoleName)
          .withEnableIAMDatabaseAuthentication(enableIAMDatabaseAuthentication)
          .withEngineVersion(engineVersion)
          .withIops(iops)
          .withLicenseModel(licenseModel)
          .withMasterUserPassword(masterUserPassword)
          .withMonitoringRoleArn(monitoringRoleArn)
          .withMonitoringInterval(monitoringInterval)
          .withMultiAZ(multiAZ)
          .withNewDBInstanceIdentifier(newDBInstanceIdentifier)
          .withOptionGroupName(optionGroupName)
          .withPreferredBackupWindow(preferredBackupWindow)
          .withPreferredMaintenanceWindow(preferredMaintenanceWindow)
          .withPromotionTier(promotionTier)
          .withPubliclyAccessible(publiclyAccessible)
          .withStorageType(storageType)
          .withTdeCredentialArn(tdeCredentialArn)
          .withTdeCredentialPassword(tdeCredentialPassword)
          .withVpcSecurityGroupIds(vpcSecurityGroupIds);

      // The modified instance description comes back from the blocking call and is wrapped into a
      // DBInstance model, just as for create.
      return RDSModelFactory.wrapDBInstance(client.getSyncClient().modifyDBInstance(request));
    } catch (final Exception e) {
      throw getModuleException(e);
    }

  }

  /**
   * Creates a new DB instance, named by targetDBInstanceIdentifier, from the backups of
   * sourceDBInstanceIdentifier at a chosen moment. The moment is either restoreTime or, when
   * useLatestRestorableTime is true, the latest time the service can restore to; because that flag
   * is a primitive it is always sent, so false is sent explicitly whenever a restoreTime is meant.
   */
  public DBInstance restoreDbInstanceToPointInTime(RDSConfiguration config, RDSClient client,
                                                   boolean autoMinorVersionUpgrade, String availabilityZone,
                                                   boolean copyTagsToSnapshot, String dBInstanceClass, String dBName,
                                                   String dBSubnetGroupName, String domain, String domainIAMRoleName,
                                                   boolean enableIAMDatabaseAuthentication, String engine, Integer iops,
                                                   String licenseModel, boolean multiAZ, String optionGroupName, Integer port,
                                                   boolean publiclyAccessible, Date restoreTime,
                                                   String sourceDBInstanceIdentifier, String storageType, Collection<Tag> tags,
                                                   String targetDBInstanceIdentifier, String tdeCredentialArn,
                                                   String tdeCredentialPassword, boolean useLatestRestorableTime) {

    try {
      // restoreTime and useLatestRestorableTime are both copied regardless of each other's value;
      // this method does not choose between them, so the service is left to accept or reject the
      // combination it receives.
      RestoreDBInstanceToPointInTimeRequest request = new RestoreDBInstanceToPointInTimeRequest()
          .withAutoMinorVersionUpgrade(autoMinorVersionUpgrade)
          .withAvailabilityZone(availabilityZone)
          .withCopyTagsToSnapshot(copyTagsToSnapshot)
          .withDBInstanceClass(dBInstanceClass)
          .withDBName(dBName)
          .withDBSubnetGroupName(dBSubnetGroupName)
          .withDomain(domain)
          .withDomainIAMRoleName(domainIAMRoleName)
          .withEnableIAMDatabaseAuthentication(enableIAMDatabaseAuthentication)
          .withEngine(engine)
          .withIops(iops)
          .withLicenseModel(licenseModel)
          .withMultiAZ(multiAZ)
          .withOptionGroupName(optionGroupName)
          .withPort(port)
          .withPubliclyAccessible(publiclyAccessible)
          .withRestoreTime(restoreTime)
          .withSourceDBInstanceIdentifier(sourceDBInstanceIdentifier)
          .withStorageType(storageType)
          .withTargetDBInstanceIdentifier(targetDBInstanceIdentifier)
          .withTags(RDSModelFactory.wrapTagList(tags))
          .withTdeCredentialArn(tdeCredentialArn)
          .withTdeCredentialPassword(tdeCredentialPassword)
          .withUseLatestRestorableTime(useLatestRestorableTime);

      // The restored instance is returned as a DBInstance model through the same wrapDBInstance
      // conversion that create and modify use.
      return RDSModelFactory.wrapDBInstance(client.getSyncClient().restoreDBInstanceToPointInTime(request));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Lists DB instances, optionally narrowed by one identifier and by extension Filter objects, and
   * returns every matching instance across all result pages in one DescribeDBInstancesResult
   * model.
   */
  public DescribeDBInstancesResult describeDBInstances(RDSConfiguration config,
                                                       RDSClient client,
                                                       String dBInstanceIdentifier,
                                                       Collection<Filter> filters) {

    try {
      // Filters are converted into SDK filters by RDSModelFactory.unWrapFilterList before they are
      // attached; no MaxRecords value is set, so the page size is whatever the service uses by
      // default.
      DescribeDBInstancesRequest describeDBInstancesRequest =
          new DescribeDBInstancesRequest().withDBInstanceIdentifier(dBInstanceIdentifier)
              .withFilters(RDSModelFactory.unWrapFilterList(filters));
      // The SDK result type is fully qualified here because the imported DescribeDBInstancesResult
      // name refers to the extension's model class.
      com.amazonaws.services.rds.model.DescribeDBInstancesResult result =
          client.getSyncClient().describeDBInstances(describeDBInstancesRequest);
      // The first page's list becomes the accumulator; later pages are appended to it in place, so
      // this relies on the list returned by getDBInstances being mutable.
      List<com.amazonaws.services.rds.model.DBInstance> instances = result.getDBInstances();
      // A non-null marker means more pages remain. For example, a first page of 100 instances with
      // a marker followed by a page of 37 without one leaves 137 instances in the list after two
      // calls.
      while (result.getMarker() != null) {
        // The same request object is reused with only its marker replaced, so the identifier and
        // filters stay identical on every page request.
        describeDBInstancesRequest.setMarker(result.getMarker());
        result = client.getSyncClient().describeDBInstances(describeDBInstancesRequest);
        // If any page request fails, the instances collected so far are discarded and the
        // exception goes to the catch block below; no partial result is returned.
        instances.addAll(result.getDBInstances());
      }
      // After the loop, result refers to the last page, whose marker is null; replacing its list
      // with the accumulator makes that single object carry all pages.
      result.setDBInstances(instances);
      // Wrapping happens once, on the merged result, so the model conversion sees every instance.
      return RDSModelFactory.wrapDescribeDBInstances(result);
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Creates a new DB instance named dBInstanceIdentifier from the existing snapshot
   * dBSnapshotIdentifier, applying the supplied settings. As elsewhere in this class, primitive
   * boolean options are always sent as explicit values, while null object options leave their
   * fields null.
   */
  public DBInstance restoreDbInstanceFromDbSnapshot(RDSConfiguration config, RDSClient client,
                                                    boolean autoMinorVersionUpgrade, String availabilityZone,
                                                    boolean copyTagsToSnapshot, String dBInstanceClass,
                                                    String dBInstanceIdentifier, String dBSnapshotIdentifier, String dBName,
                                                    String dBSubnetGroupName, String domain, String domainIAMRoleName,
                                                    boolean enableIAMDatabaseAuthentication, String engine, Integer iops,
                                                    String licenseModel, boolean multiAZ, String optionGroupName, Integer port,
                                                    boolean publiclyAccessible, String storageType, Collection<Tag> tags,
                                                    String tdeCredentialArn, String tdeCredentialPassword) {

    try {
      // Both identifiers are set first, but because each with-call sets an independent field, this
      // ordering has no effect on the request that is sent.
      RestoreDBInstanceFromDBSnapshotRequest request = new RestoreDBInstanceFromDBSnapshotRequest()
          .withDBInstanceIdentifier(dBInstanceIdentifier)
          .withDBSnapshotIdentifier(dBSnapshotIdentifier)
          .withAutoMinorVersionUpgrade(autoMinorVersionUpgrade)
          .withAvailabilityZone(availabilityZone)
          .withCopyTagsToSnapshot(copyTagsToSnapshot)
          .withDBInstanceClass(dBInstanceClass)
          .withDBName(dBName)
          .withDBSubnetGroupName(dBSubnetGroupName)
          .withDomain(domain)
          .withDomainIAMRoleName(domainIAMRoleName)
          .withEnableIAMDatabaseAuthentication(enableIAMDatabaseAuthentication)
          .withEngine(engine)
          .withMultiAZ(multiAZ)
          .withIops(iops)
          .withLicenseModel(licenseModel)
          .withOptionGroupName(optionGroupName)
          .withPubliclyAccessible(publiclyAccessible)
          .withStorageType(storageType)
          .withPort(port)
          .withTags(RDSModelFactory.wrapTagList(tags))
          .withTdeCredentialArn(tdeCredentialArn)
          .withTdeCredentialPassword(tdeCredentialPassword);

      // The new instance description is converted with wrapDBInstance, so the result type matches
      // the other instance-creating operations.
      return RDSModelFactory.wrapDBInstance(client.getSyncClient().restoreDBInstanceFromDBSnapshot(request));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Creates a read replica named dbInstanceIdentifier that follows sourceDbInstanceIdentifier.
   * sourceRegion and preSignedUrl are copied as given, with no checks or computation here.
   */
  public DBInstance createDBInstanceReadReplica(RDSConfiguration config,
                                                RDSClient client,
                                                String dbInstanceIdentifier,
                                                String sourceDbInstanceIdentifier,
                                                String dbInstanceClass,
                                                String availabilityZone,
                                                Integer port,
                                                boolean autoMinorVersionUpgrade,
                                                Integer iops,
                                                String optionGroupName,
                                                boolean publiclyAccessible,
                                                List<Tag> tags,
                                                String dbSubnetGroupName,
                                                String storageType,
                                                boolean copyTagsToSnapshot,
                                                Integer monitoringInterval,
                                                String monitoringRoleArn,
                                                String kmsKeyId,
                                                String preSignedUrl,
                                                boolean enableIamDatabaseAuthentication,
                                                String sourceRegion) {

    try {
      // tags is a List here rather than a Collection, but it is converted through the same
      // RDSModelFactory.wrapTagList helper used by the other operations.
      CreateDBInstanceReadReplicaRequest createDBInstanceReadReplicaRequest = new CreateDBInstanceReadReplicaRequest()
          .withDBInstanceIdentifier(dbInstanceIdentifier)
          .withSourceDBInstanceIdentifier(sourceDbInstanceIdentifier)
          .withDBInstanceClass(dbInstanceClass)
          .withAvailabilityZone(availabilityZone)
          .withPort(port)
          .withAutoMinorVersionUpgrade(autoMinorVersionUpgrade)
          .withIops(iops)
          .withOptionGroupName(optionGroupName)
          .withPubliclyAccessible(publiclyAccessible)
          .withTags(RDSModelFactory.wrapTagList(tags))
          .withDBSubnetGroupName(dbSubnetGroupName)
          .withStorageType(storageType)
          .withCopyTagsToSnapshot(copyTagsToSnapshot)
          .withMonitoringInterval(monitoringInterval)
          .withMonitoringRoleArn(monitoringRoleArn)
          .withKmsKeyId(kmsKeyId)
          .withPreSignedUrl(preSignedUrl)
          .withEnableIAMDatabaseAuthentication(enableIamDatabaseAuthentication)
          .withSourceRegion(sourceRegion);

      // This result goes through a dedicated factory method, wrapCreateDBInstanceReadReplica,
      // instead of wrapDBInstance, although the return type is still the extension's DBInstance.
      return RDSModelFactory
          .wrapCreateDBInstanceReadReplica(client.getSyncClient().createDBInstanceReadReplica(createDBInstanceReadReplicaRequest));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Lists reserved DB instances matching the given criteria and returns every page merged into one
   * model result. multiAZ is a primitive, so the request always carries an explicit true or false
   * for that criterion and cannot leave it unset.
   */
  public DescribeReservedDBInstancesResult describeReservedDBInstances(RDSConfiguration config,
                                                                       RDSClient client,
                                                                       String reservedDbInstanceId,
                                                                       String reservedDbInstancesOfferingId,
                                                                       String dbInstanceClass,
                                                                       String duration,
                                                                       String productDescription,
                                                                       String offeringType,
                                                                       boolean multiAZ) {
    try {
      // Null string criteria leave their request fields null; each non-null one is copied exactly
      // as received.
      DescribeReservedDBInstancesRequest describeReservedDBInstancesRequest = new DescribeReservedDBInstancesRequest()
          .withReservedDBInstanceId(reservedDbInstanceId)
          .withReservedDBInstancesOfferingId(reservedDbInstancesOfferingId)
          .withDBInstanceClass(dbInstanceClass)
          .withDuration(duration)
          .withProductDescription(productDescription)
          .withOfferingType(offeringType)
          .withMultiAZ(multiAZ);

      // Fully qualified because the imported DescribeReservedDBInstancesResult name belongs to the
      // extension's model package.
      com.amazonaws.services.rds.model.DescribeReservedDBInstancesResult result =
          client.getSyncClient().describeReservedDBInstances(describeReservedDBInstancesRequest);
      // The imported ReservedDBInstance here is the SDK type; the first page's list collects all
      // later pages in place.
      List<ReservedDBInstance> instances = result.getReservedDBInstances();
      // Same marker loop as describeDBInstances: it keeps fetching until a response arrives with
      // no marker, reusing the same request with only its marker changed.
      while (result.getMarker() != null) {
        describeReservedDBInstancesRequest.setMarker(result.getMarker());
        result = client.getSyncClient().describeReservedDBInstances(describeReservedDBInstancesRequest);
        instances.addAll(result.getReservedDBInstances());
      }
      // The last page's object, whose marker is null, is given the merged list so that a single
      // SDK result holds every reserved instance before it is wrapped.
      result.setReservedDBInstances(instances);
      return RDSModelFactory.wrapDescribeReservedDBInstances(result);
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Lists reserved DB instance offerings matching the given criteria and returns all pages merged
   * into one model result; as with reserved instances, multiAZ is always sent as an explicit
   * boolean.
   */
  public DescribeReservedDBInstancesOfferingsResult describeReservedDBInstancesOfferings(RDSConfiguration config,
                                                                                         RDSClient client,
                                                                                         String dBInstanceClass,
                                                                                         String duration,
                                                                                         boolean multiAZ,
                                                                                         String offeringType,
                                                                                         String productDescription,
                                                                                         String reservedDBInstancesOfferingId) {
    try {
      // Each criterion is copied unchanged; filtering itself is done by the service, not by this
      // method.
      DescribeReservedDBInstancesOfferingsRequest describeReservedDBInstancesOfferingsRequest =
          new DescribeReservedDBInstancesOfferingsRequest()
              .withDBInstanceClass(dBInstanceClass)
              .withDuration(duration)
              .withMultiAZ(multiAZ)
              .withOfferingType(offeringType)
              .withProductDescription(productDescription)
              .withReservedDBInstancesOfferingId(reservedDBInstancesOfferingId);

      com.amazonaws.services.rds.model.DescribeReservedDBInstancesOfferingsResult result =
          client.getSyncClient().describeReservedDBInstancesOfferings(describeReservedDBInstancesOfferingsRequest);
      // The first page's offerings list is the accumulator and grows in place as further pages
      // arrive.
      List<ReservedDBInstancesOffering> offerings = result.getReservedDBInstancesOfferings();
      // Marker-driven paging; for example, pages of 100 and 40 offerings give a merged list of 140
      // after two requests.
      while (result.getMarker() != null) {
        describeReservedDBInstancesOfferingsRequest.setMarker(result.getMarker());
        result = client.getSyncClient().describeReservedDBInstancesOfferings(describeReservedDBInstancesOfferingsRequest);
        offerings.addAll(result.getReservedDBInstancesOfferings());
      }
      // The merged list replaces the last page's contents, and that last page object is what gets
      // wrapped and returned.
      result.setReservedDBInstancesOfferings(offerings);
      return RDSModelFactory.wrapDescribeReservedDBInstancesOfferings(result);
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Returns RDS events filtered by source, categories and a time window, merging all pages into
   * one result. duration, startTime and endTime are all copied as given, so how they combine is
   * decided by the service.
   */
  public DescribeEventsResult describeEvents(RDSConfiguration config,
                                             RDSClient client,
                                             Integer duration,
                                             Date endTime,
                                             List<String> eventCategories,
                                             String sourceIdentifier,
                                             String sourceType,
                                             Date startTime) {
    try {
      // A null eventCategories list or a null identifier leaves that request field null, which
      // imposes no filter from this method.
      DescribeEventsRequest describeEventsRequest = new DescribeEventsRequest()
          .withDuration(duration)
          .withEndTime(endTime)
          .withEventCategories(eventCategories)
          .withSourceIdentifier(sourceIdentifier)
          .withSourceType(sourceType)
          .withStartTime(startTime);

      com.amazonaws.services.rds.model.DescribeEventsResult result = client.getSyncClient().describeEvents(describeEventsRequest);
      // The SDK Event list from the first page collects the events of later pages, in the order
      // the pages arrive.
      List<Event> events = result.getEvents();
      // Repeats the request with each returned marker until none is returned; a failure on any
      // page discards the events gathered so far.
      while (result.getMarker() != null) {
        describeEventsRequest.setMarker(result.getMarker());
        result = client.getSyncClient().describeEvents(describeEventsRequest);
        events.addAll(result.getEvents());
      }
      // The last page object is given the combined event list before wrapping, so the caller sees
      // every matching event at once.
      result.setEvents(events);
      return RDSModelFactory.wrapDescribeEvents(result);
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Buys a reserved DB instances offering, optionally setting a reservation identifier, an
   * instance count and tags. The return type is fully qualified because the simple name
   * ReservedDBInstance is already imported for the SDK type used in describeReservedDBInstances.
   */
  public org.mule.extension.rds.api.model.ReservedDBInstance purchaseReservedDBInstancesOffering(RDSConfiguration config,
                                                                                                 RDSClient client,
                                                                                                 String reservedDBInstancesOfferingId,
                                                                                                 Integer dBInstanceCount,
                                                                                                 String reservedDBInstanceId,
                                                                                                 List<Tag> tags) {
    try {
      // A null dBInstanceCount leaves the count field null; nothing here supplies a default count.
      PurchaseReservedDBInstancesOfferingRequest purchaseReservedDBInstancesOffering =
          new PurchaseReservedDBInstancesOfferingRequest()
              .withReservedDBInstancesOfferingId(reservedDBInstancesOfferingId)
              .withDBInstanceCount(dBInstanceCount)
              .withReservedDBInstanceId(reservedDBInstanceId)
              .withTags(RDSModelFactory.wrapTagList(tags));
      // The SDK purchase response is converted by wrapPurchaseReservedDBInstancesOffering into the
      // extension's ReservedDBInstance model.
      return RDSModelFactory
          .wrapPurchaseReservedDBInstancesOffering(client.getSyncClient()
              .purchaseReservedDBInstancesOffering(purchaseReservedDBInstancesOffering));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Takes a manual snapshot of one DB instance under dBSnapshotIdentifier and returns the snapshot
   * description as a DBSnapshot model.
   */
  public DBSnapshot createDBSnapshot(RDSConfiguration config,
                                     RDSClient client,
                                     String dBInstanceIdentifier,
                                     String dBSnapshotIdentifier,
                                     Collection<Tag> tags) {
    try {
      // Built with plain setters rather than the fluent with-calls used above; both styles fill
      // the same fields of the request object.
      CreateDBSnapshotRequest createDBSnapshotRequest = new CreateDBSnapshotRequest();
      createDBSnapshotRequest.setDBInstanceIdentifier(dBInstanceIdentifier);
      createDBSnapshotRequest.setDBSnapshotIdentifier(dBSnapshotIdentifier);
      // Unlike the other operations, which call wrapTagList with whatever they receive, this one
      // converts tags only when the collection is non-null, so a null collection leaves the
      // request's tags untouched.
      if (tags != null) {
        createDBSnapshotRequest.setTags(RDSModelFactory.wrapTagList(tags));
      }
      // The snapshot description from the blocking createDBSnapshot call is converted by
      // wrapDBSnapshot.
      return RDSModelFactory.wrapDBSnapshot(client.getSyncClient().createDBSnapshot(createDBSnapshotRequest));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Deletes one DB snapshot by identifier and returns the description of the deleted snapshot.
   */
  public DBSnapshot deleteDBSnapshot(RDSConfiguration config,
                                     RDSClient client,
                                     String dBSnapshotIdentifier) {
    try {
      // The identifier is the only field set on the request, so nothing else about the snapshot is
      // sent.
      DeleteDBSnapshotRequest deleteDBSnapshotRequest = new DeleteDBSnapshotRequest();
      deleteDBSnapshotRequest.setDBSnapshotIdentifier(dBSnapshotIdentifier);
      return RDSModelFactory.wrapDBSnapshot(client.getSyncClient().deleteDBSnapshot(deleteDBSnapshotRequest));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Changes the engine version recorded on an existing DB snapshot and returns the updated
   * snapshot description.
   */
  public DBSnapshot modifyDBSnapshot(RDSConfiguration config,
                                     RDSClient client,
                                     String dBSnapshotIdentifier,
                                     String engineVersion) {
    try {
      // Both fields are set even when null, in which case they stay null in the request.
      ModifyDBSnapshotRequest modifyDBSnapshotRequest = new ModifyDBSnapshotRequest();
      modifyDBSnapshotRequest.setDBSnapshotIdentifier(dBSnapshotIdentifier);
      modifyDBSnapshotRequest.setEngineVersion(engineVersion);
      return RDSModelFactory.wrapDBSnapshot(client.getSyncClient().modifyDBSnapshot(modifyDBSnapshotRequest));
    } catch (final Exception e) {
      throw getModuleException(e);
    }
  }

  /**
   * Lists DB snapshots narrowed by instance, snapshot identifier, type and filters, and returns
   * every page merged into one model result. includePublic and includeShared are primitives, so
   * they are always sent as explicit true or false.
   */
  public DescribeDBSnapshotsResult describeDBSnapshots(RDSConfiguration config,
                                                       RDSClient client,
                                                       String dBInstanceIdentifier,
                                                       String dBSnapshotIdentifier,
                                                       boolean includePublic,
                                                       boolean includeShared,
                                                       String snapshotType,
                                                       Collection<Filter> filters) {

    try {
      // Unlike the other describe operations, this request sets a page size, so the number of
      // round trips grows with the number of matching snapshots.
      DescribeDBSnapshotsRequest describeDBSnapshotsRequest = new DescribeDBSnapshotsRequest();
      // With MaxRecords at 20, describing 45 snapshots takes three calls, returning 20, 20 and 5,
      // and the merged list ends up with all 45.
      describeDBSnapshotsRequest.setMaxRecords(MAX_RESULTS_FOR_DESCRIBE_DB_SNAPSHOTS_PAGINATED_OUTPUT);
      describeDBSnapshotsRequest.setDBInstanceIdentifier(dBInstanceIdentifier);
      describeDBSnapshotsRequest.setDBSnapshotIdentifier(dBSnapshotIdentifier);
      describeDBSnapshotsRequest.setIncludePublic(includePublic);
      describeDBSnapshotsRequest.setIncludeShared(includeShared);
      describeDBSnapshotsRequest.setSnapshotType(snapshotType);
      // Filters are converted to SDK filters by RDSModelFactory.unWrapFilterList before they are
      // attached.
      describeDBSnapshotsRequest.setFilters(RDSModelFactory.unWrapFilterList(filters));

      com.amazonaws.services.rds.model.DescribeDBSnapshotsResult describeDBSnapshotsResult =
          client.getSyncClient().describeDBSnapshots(describeDBSnapshotsRequest);
      // The first page's snapshot list is used as the accumulator and is extended in place by the
      // loop below.
      List<com.amazonaws.services.rds.model.DBSnapshot> dbSnapshots = describeDBSnapshotsResult.getDBSnapshots();
      // Each iteration copies the latest marker onto the same request, so the page size, filters
      // and identifiers stay fixed for every page.
      while (describeDBSnapshotsResult.getMarker() != null) {
        describeDBSnapshotsRequest.setMarker(describeDBSnapshotsResult.getMarker());
        describeDBSnapshotsResult = client.getSyncClient().describeDBSnapshots(describeDBSnapshotsRequest);
        dbSnapshots.addAll(describeDBSnapshotsResult.getDBSnapshots());
      }
      // After the loop this variable holds the last page, whose marker is null; giving it the full
      // list makes one SDK result carry every snapshot.
      describeDBSnapshotsResult.setDBSnapshots(dbSnapshots);
      // The merged SDK result is converted by wrapDescribeDBSnapshotsResult into the extension's
      // DescribeDBSnapshotsResult model.
      return RDSModelFactory.wrapDescribeDBSnapshotsResult(describeDBSnapshotsResult);
    } catch (final Exception e) {
      // Any failure, including one partway through paging, is rethrown through getModuleException,
      // and no partial snapshot list is returned.
      throw getModuleException(e);
    }
  }

}
