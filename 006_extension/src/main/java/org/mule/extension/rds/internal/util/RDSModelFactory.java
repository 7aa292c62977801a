/*
 * Converts AWS SDK RDS results into the connector's serializable model, and builds SDK tag and
 * filter lists from the connector's own types. Describe results are converted by copying the
 * pagination marker and sending the element list through a per-element wrapper, which in turn
 * calls nested wrappers for endpoints, subnet groups, pending values and the various membership
 * lists. The conversion is plain field-by-field copying with no validation. Converted element
 * lists go through the shared map helper, so a null list stays null instead of becoming empty.
 */
package org.mule.extension.rds.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mule.extension.rds.api.model.DBInstance;
import org.mule.extension.rds.api.model.DBInstanceStatusInfo;
import org.mule.extension.rds.api.model.DBParameterGroupStatus;
import org.mule.extension.rds.api.model.DBSecurityGroupMembership;
import org.mule.extension.rds.api.model.DBSnapshot;
import org.mule.extension.rds.api.model.DBSubnetGroup;
import org.mule.extension.rds.api.model.DescribeDBInstancesResult;
import org.mule.extension.rds.api.model.DescribeDBSnapshotsResult;
import org.mule.extension.rds.api.model.DescribeEventsResult;
import org.mule.extension.rds.api.model.DescribeReservedDBInstancesOfferingsResult;
import org.mule.extension.rds.api.model.DescribeReservedDBInstancesResult;
import org.mule.extension.rds.api.model.DomainMembership;
import org.mule.extension.rds.api.model.Endpoint;
import org.mule.extension.rds.api.model.Event;
import org.mule.extension.rds.api.model.Filter;
import org.mule.extension.rds.api.model.OptionGroupMembership;
import org.mule.extension.rds.api.model.PendingModifiedValues;
import org.mule.extension.rds.api.model.ReservedDBInstance;
import org.mule.extension.rds.api.model.ReservedDBInstancesOffering;
import org.mule.extension.rds.api.model.Tag;
import org.mule.extension.rds.api.model.VpcSecurityGroupMembership;

/**
 * Converts between the connector's model and the AWS SDK's RDS model: wrap goes from the SDK to the connector, unwrap
 * the other way. Null gives null.
 */
public final class RDSModelFactory {

  /**
   * Prevents instantiation; every member is static.
   */
  private RDSModelFactory() {}

  /**
   * Returns a new ArrayList with one converted element per source element, in source order; for
   * example a two-element list gives a two-element ArrayList and an empty list an empty one, while
   * a null collection gives null, so an absent list stays distinguishable from an empty one.
   */
  private static <S, T> List<T> map(Collection<S> source, Function<S, T> converter) {
    return source == null ? null : source.stream().map(converter).collect(Collectors.toCollection(ArrayList::new));
  }

  public static List<com.amazonaws.services.rds.model.Tag> wrapTagList(Collection<Tag> tags) {
    // Each connector tag becomes a new SDK tag with the same key and value; for example one tag
    // with key env and value prod gives one SDK tag env=prod.
    return map(tags, tag -> new com.amazonaws.services.rds.model.Tag().withKey(tag.getKey()).withValue(tag.getValue()));
  }

  public static List<com.amazonaws.services.rds.model.Filter> unWrapFilterList(Collection<Filter> filters) {
    // Name and value list are copied per filter; a null filter collection gives null.
    return map(filters, filter -> new com.amazonaws.services.rds.model.Filter().withName(filter.getName())
        .withValues(filter.getValues()));
  }

  public static DBInstance wrapCreateDBInstanceReadReplica(com.amazonaws.services.rds.model.DBInstance source) {
    // Delegates to wrapDBInstance, so a read replica converts exactly like any other instance.
    return wrapDBInstance(source);
  }

  public static DBInstance wrapDBInstance(com.amazonaws.services.rds.model.DBInstance source) {
    // Null in, null out, so callers may pass an instance straight from an SDK result without
    // checking it.
    if (source == null) {
      return null;
    }
    // A new connector object per call; the scalar fields below are copied straight from the SDK
    // getters, so values the SDK left null stay null.
    DBInstance instance = new DBInstance();
    instance.setDbInstanceIdentifier(source.getDBInstanceIdentifier());
    instance.setDbInstanceClass(source.getDBInstanceClass());
    instance.setEngine(source.getEngine());
    instance.setDbInstanceStatus(source.getDBInstanceStatus());
    instance.setMasterUsername(source.getMasterUsername());
    instance.setDbName(source.getDBName());
    // Nested SDK objects are converted by their own private wrappers, each of which returns null
    // for a null source.
    instance.setEndpoint(wrapEndpoint(source.getEndpoint()));
    instance.setAllocatedStorage(source.getAllocatedStorage());
    instance.setInstanceCreateTime(source.getInstanceCreateTime());
    instance.setPreferredBackupWindow(source.getPreferredBackupWindow());
    instance.setBackupRetentionPeriod(source.getBackupRetentionPeriod());
    // Each membership list goes through map, so a null SDK list stays null and each entry becomes
    // a new connector object; for example two SDK groups give two memberships in the same order.
    instance.setDbSecurityGroups(map(source.getDBSecurityGroups(), group -> {
      DBSecurityGroupMembership membership = new DBSecurityGroupMembership();
      membership.setDbSecurityGroupName(group.getDBSecurityGroupName());
      membership.setStatus(group.getStatus());
      return membership;
    }));
    // VPC memberships follow the same pattern, copying id and status per group.
    instance.setVpcSecurityGroups(map(source.getVpcSecurityGroups(), group -> {
      VpcSecurityGroupMembership membership = new VpcSecurityGroupMembership();
      membership.setVpcSecurityGroupId(group.getVpcSecurityGroupId());
      membership.setStatus(group.getStatus());
      return membership;
    }));
    // Parameter groups keep name and apply status, one status object per group.
    instance.setDbParameterGroups(map(source.getDBParameterGroups(), group -> {
      DBParameterGroupStatus status = new DBParameterGroupStatus();
      status.setDBParameterGroupName(group.getDBParameterGroupName());
      status.setParameterApplyStatus(group.getParameterApplyStatus());
      return status;
    }));
    instance.setAvailabilityZone(source.getAvailabilityZone());
    instance.setDbSubnetGroup(wrapDBSubnetGroup(source.getDBSubnetGroup()));
    instance.setPreferredMaintenanceWindow(source.getPreferredMaintenanceWindow());
    instance.setPendingModifiedValues(wrapPendingModifiedValues(source.getPendingModifiedValues()));
    instance.setLatestRestorableTime(source.getLatestRestorableTime());
    instance.setMultiAZ(source.getMultiAZ());
    instance.setEngineVersion(source.getEngineVersion());
    instance.setAutoMinorVersionUpgrade(source.getAutoMinorVersionUpgrade());
    instance.setReadReplicaSourceDBInstanceIdentifier(source.getReadReplicaSourceDBInstanceIdentifier());
    instance.setReadReplicaDBInstanceIdentifiers(source.getReadReplicaDBInstanceIdentifiers());
    instance.setReadReplicaDBClusterIdentifiers(source.getReadReplicaDBClusterIdentifiers());
    instance.setLicenseModel(source.getLicenseModel());
    instance.setIops(source.getIops());
    // Option group memberships copy name and status per entry, in SDK order.
    instance.setOptionGroupMemberships(map(source.getOptionGroupMemberships(), group -> {
      OptionGroupMembership membership = new OptionGroupMembership();
      membership.setOptionGroupName(group.getOptionGroupName());
      membership.setStatus(group.getStatus());
      return membership;
    }));
    instance.setCharacterSetName(source.getCharacterSetName());
    instance.setSecondaryAvailabilityZone(source.getSecondaryAvailabilityZone());
    instance.setPubliclyAccessible(source.getPubliclyAccessible());
    // Status infos are built with the connector model's fluent with-methods, copying type, normal
    // flag, status and message per entry.
    instance.setStatusInfos(map(source.getStatusInfos(), info -> new DBInstanceStatusInfo()
        .withStatusType(info.getStatusType()).withNormal(info.getNormal()).withStatus(info.getStatus())
        .withMessage(info.getMessage())));
    instance.setStorageType(source.getStorageType());
    instance.setTdeCredentialArn(source.getTdeCredentialArn());
    // This port comes from the instance's own port field, separate from the endpoint port copied
    // in wrapEndpoint.
    instance.setDbInstancePort(source.getDbInstancePort());
    instance.setDbClusterIdentifier(source.getDBClusterIdentifier());
    instance.setStorageEncrypted(source.getStorageEncrypted());
    instance.setKmsKeyId(source.getKmsKeyId());
    instance.setDbiResourceId(source.getDbiResourceId());
    instance.setCaCertificateIdentifier(source.getCACertificateIdentifier());
    // Each domain entry copies domain, status, FQDN and IAM role name into a new connector
    // membership.
    instance.setDomainMemberships(map(source.getDomainMemberships(), domain -> {
      DomainMembership membership = new DomainMembership();
      membership.setDomain(domain.getDomain());
      membership.setStatus(domain.getStatus());
      membership.setFqdn(domain.getFQDN());
      membership.setIamRoleName(domain.getIAMRoleName());
      return membership;
    }));
    instance.setCopyTagsToSnapshot(source.getCopyTagsToSnapshot());
    instance.setMonitoringInterval(source.getMonitoringInterval());
    instance.setEnhancedMonitoringResourceArn(source.getEnhancedMonitoringResourceArn());
    instance.setMonitoringRoleArn(source.getMonitoringRoleArn());
    instance.setPromotionTier(source.getPromotionTier());
    instance.setDbInstanceArn(source.getDBInstanceArn());
    instance.setTimezone(source.getTimezone());
    instance.setIamDatabaseAuthenticationEnabled(source.getIAMDatabaseAuthenticationEnabled());
    return instance;
  }

  /**
   * Copies address, port and hosted zone id; null gives null, which leaves the instance's endpoint
   * unset.
   */
  private static Endpoint wrapEndpoint(com.amazonaws.services.rds.model.Endpoint source) {
    if (source == null) {
      return null;
    }
    Endpoint endpoint = new Endpoint();
    endpoint.setAddress(source.getAddress());
    endpoint.setPort(source.getPort());
    endpoint.setHostedZoneId(source.getHostedZoneId());
    return endpoint;
  }

  /**
   * Flat copy of the subnet group's name, description, VPC id, status and ARN, null-safe like the
   * other nested wrappers.
   */
  private static DBSubnetGroup wrapDBSubnetGroup(com.amazonaws.services.rds.model.DBSubnetGroup source) {
    if (source == null) {
      return null;
    }
    DBSubnetGroup group = new DBSubnetGroup();
    group.setDbSubnetGroupName(source.getDBSubnetGroupName());
    group.setDbSubnetGroupDescription(source.getDBSubnetGroupDescription());
    group.setVpcId(source.getVpcId());
    group.setSubnetGroupStatus(source.getSubnetGroupStatus());
    group.setDbSubnetGroupArn(source.getDBSubnetGroupArn());
    return group;
  }

  /**
   * Copies the values the SDK reports as pending for the instance, one setter per field; a null
   * source gives null.
   */
  private static PendingModifiedValues wrapPendingModifiedValues(com.amazonaws.services.rds.model.PendingModifiedValues source) {
    if (source == null) {
      return null;
    }
    PendingModifiedValues pending = new PendingModifiedValues();
    pending.setDbInstanceClass(source.getDBInstanceClass());
    pending.setAllocatedStorage(source.getAllocatedStorage());
    pending.setMasterUserPassword(source.getMasterUserPassword());
    pending.setPort(source.getPort());
    pending.setBackupRetentionPeriod(source.getBackupRetentionPeriod());
    pending.setMultiAZ(source.getMultiAZ());
    pending.setEngineVersion(source.getEngineVersion());
    pending.setLicenseModel(source.getLicenseModel());
    pending.setIops(source.getIops());
    pending.setDbInstanceIdentifier(source.getDBInstanceIdentifier());
    pending.setStorageType(source.getStorageType());
    pending.setCaCertificateIdentifier(source.getCACertificateIdentifier());
    pending.setDbSubnetGroupName(source.getDBSubnetGroupName());
    return pending;
  }

  /**
   * Converts one snapshot field by field; because null gives null it also serves directly as the
   * element converter in wrapDescribeDBSnapshotsResult.
   */
  public static DBSnapshot wrapDBSnapshot(com.amazonaws.services.rds.model.DBSnapshot source) {
    if (source == null) {
      return null;
    }
    DBSnapshot snapshot = new DBSnapshot();
    snapshot.setDbSnapshotIdentifier(source.getDBSnapshotIdentifier());
    snapshot.setDbInstanceIdentifier(source.getDBInstanceIdentifier());
    snapshot.setSnapshotCreateTime(source.getSnapshotCreateTime());
    snapshot.setEngine(source.getEngine());
    snapshot.setAllocatedStorage(source.getAllocatedStorage());
    snapshot.setStatus(source.getStatus());
    snapshot.setPort(source.getPort());
    snapshot.setAvailabilityZone(source.getAvailabilityZone());
    snapshot.setVpcId(source.getVpcId());
    snapshot.setInstanceCreateTime(source.getInstanceCreateTime());
    snapshot.setMasterUsername(source.getMasterUsername());
    snapshot.setEngineVersion(source.getEngineVersion());
    snapshot.setLicenseModel(source.getLicenseModel());
    snapshot.setSnapshotType(source.getSnapshotType());
    snapshot.setIops(source.getIops());
    snapshot.setOptionGroupName(source.getOptionGroupName());
    snapshot.setPercentProgress(source.getPercentProgress());
    snapshot.setSourceRegion(source.getSourceRegion());
    snapshot.setSourceDBSnapshotIdentifier(source.getSourceDBSnapshotIdentifier());
    snapshot.setStorageType(source.getStorageType());
    snapshot.setTdeCredentialArn(source.getTdeCredentialArn());
    snapshot.setEncrypted(source.getEncrypted());
    snapshot.setKmsKeyId(source.getKmsKeyId());
    snapshot.setDbSnapshotArn(source.getDBSnapshotArn());
    snapshot.setTimezone(source.getTimezone());
    snapshot.setIamDatabaseAuthenticationEnabled(source.getIAMDatabaseAuthenticationEnabled());
    return snapshot;
  }

  /**
   * Public entry for a purchase result; it delegates to the same private wrapper the describe
   * conversion uses, so both produce identical objects.
   */
  public static ReservedDBInstance wrapPurchaseReservedDBInstancesOffering(com.amazonaws.services.rds.model.ReservedDBInstance source) {
    return wrapReservedDBInstance(source);
  }

  /**
   * Null-safe copy of a reserved instance, including its count, start time and state, which the
   * offering model does not have.
   */
  private static ReservedDBInstance wrapReservedDBInstance(com.amazonaws.services.rds.model.ReservedDBInstance source) {
    if (source == null) {
      return null;
    }
    ReservedDBInstance reserved = new ReservedDBInstance();
    reserved.setReservedDBInstanceId(source.getReservedDBInstanceId());
    reserved.setReservedDBInstancesOfferingId(source.getReservedDBInstancesOfferingId());
    reserved.setDbInstanceClass(source.getDBInstanceClass());
    reserved.setStartTime(source.getStartTime());
    reserved.setDuration(source.getDuration());
    reserved.setFixedPrice(source.getFixedPrice());
    reserved.setUsagePrice(source.getUsagePrice());
    reserved.setCurrencyCode(source.getCurrencyCode());
    reserved.setDbInstanceCount(source.getDBInstanceCount());
    reserved.setProductDescription(source.getProductDescription());
    reserved.setOfferingType(source.getOfferingType());
    reserved.setMultiAZ(source.getMultiAZ());
    reserved.setState(source.getState());
    reserved.setReservedDBInstanceArn(source.getReservedDBInstanceArn());
    return reserved;
  }

  /**
   * Copies the offering's id, class, duration, prices, currency, description, type and Multi-AZ
   * flag into a new connector offering.
   */
  private static ReservedDBInstancesOffering wrapOffering(com.amazonaws.services.rds.model.ReservedDBInstancesOffering source) {
    ReservedDBInstancesOffering offering = new ReservedDBInstancesOffering();
    offering.setReservedDBInstancesOfferingId(source.getReservedDBInstancesOfferingId());
    offering.setDbInstanceClass(source.getDBInstanceClass());
    offering.setDuration(source.getDuration());
    offering.setFixedPrice(source.getFixedPrice());
    offering.setUsagePrice(source.getUsagePrice());
    offering.setCurrencyCode(source.getCurrencyCode());
    offering.setProductDescription(source.getProductDescription());
    offering.setOfferingType(source.getOfferingType());
    offering.setMultiAZ(source.getMultiAZ());
    return offering;
  }

  /**
   * Copies one event's source, message, categories, date and ARN; the category list is passed on
   * as the SDK returns it.
   */
  private static Event wrapEvent(com.amazonaws.services.rds.model.Event source) {
    Event event = new Event();
    event.setSourceIdentifier(source.getSourceIdentifier());
    event.setSourceType(source.getSourceType());
    event.setMessage(source.getMessage());
    event.setEventCategories(source.getEventCategories());
    event.setDate(source.getDate());
    event.setSourceArn(source.getSourceArn());
    return event;
  }

  /**
   * Copies the marker, which the caller passes back to fetch the next page, and converts each
   * instance; for example a page with three instances and marker m gives marker m and three
   * instances in SDK order.
   */
  public static DescribeDBInstancesResult wrapDescribeDBInstances(com.amazonaws.services.rds.model.DescribeDBInstancesResult source) {
    DescribeDBInstancesResult result = new DescribeDBInstancesResult();
    result.setMarker(source.getMarker());
    result.setDbInstances(map(source.getDBInstances(), RDSModelFactory::wrapDBInstance));
    return result;
  }

  /**
   * Same pattern as wrapDescribeDBInstances, applied to snapshots.
   */
  public static DescribeDBSnapshotsResult wrapDescribeDBSnapshotsResult(com.amazonaws.services.rds.model.DescribeDBSnapshotsResult source) {
    DescribeDBSnapshotsResult result = new DescribeDBSnapshotsResult();
    result.setMarker(source.getMarker());
    result.setDbSnapshots(map(source.getDBSnapshots(), RDSModelFactory::wrapDBSnapshot));
    return result;
  }

  /**
   * Same pattern for events: the marker plus each event through wrapEvent.
   */
  public static DescribeEventsResult wrapDescribeEvents(com.amazonaws.services.rds.model.DescribeEventsResult source) {
    DescribeEventsResult result = new DescribeEventsResult();
    result.setMarker(source.getMarker());
    result.setEvents(map(source.getEvents(), RDSModelFactory::wrapEvent));
    return result;
  }

  /**
   * Same pattern, reusing wrapReservedDBInstance for each reserved instance.
   */
  public static DescribeReservedDBInstancesResult wrapDescribeReservedDBInstances(com.amazonaws.services.rds.model.DescribeReservedDBInstancesResult source) {
    DescribeReservedDBInstancesResult result = new DescribeReservedDBInstancesResult();
    result.setMarker(source.getMarker());
    result.setReservedDBInstances(map(source.getReservedDBInstances(), RDSModelFactory::wrapReservedDBInstance));
    return result;
  }

  /**
   * Same pattern for offerings, with each element going through wrapOffering.
   */
  public static DescribeReservedDBInstancesOfferingsResult wrapDescribeReservedDBInstancesOfferings(com.amazonaws.services.rds.model.DescribeReservedDBInstancesOfferingsResult source) {
    DescribeReservedDBInstancesOfferingsResult result = new DescribeReservedDBInstancesOfferingsResult();
    result.setMarker(source.getMarker());
    result.setReservedDBInstancesOfferings(map(source.getReservedDBInstancesOfferings(), RDSModelFactory::wrapOffering));
    return result;
  }
}
