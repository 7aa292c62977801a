/*
 * Turns exceptions raised around the AWS RDS client into Mule ModuleExceptions tagged with an
 * RDSErrorType, so flows can react to a specific RDS failure. The single static method walks an
 * instanceof chain over 33 RDS exception types, and the first match picks the error type. Any
 * other AmazonRDSException, and any non-RDS exception, becomes UNKNOWN. Each result keeps the
 * original message and carries the original exception as its cause, and a null input yields null.
 */
package org.mule.extension.rds.internal.error.util;

import com.amazonaws.services.rds.model.AmazonRDSException;
import com.amazonaws.services.rds.model.AuthorizationNotFoundException;
import com.amazonaws.services.rds.model.CertificateNotFoundException;
import com.amazonaws.services.rds.model.DBClusterNotFoundException;
import com.amazonaws.services.rds.model.DBInstanceAlreadyExistsException;
import com.amazonaws.services.rds.model.DBInstanceNotFoundException;
import com.amazonaws.services.rds.model.DBParameterGroupNotFoundException;
import com.amazonaws.services.rds.model.DBSecurityGroupNotFoundException;
import com.amazonaws.services.rds.model.DBSnapshotAlreadyExistsException;
import com.amazonaws.services.rds.model.DBSnapshotNotFoundException;
import com.amazonaws.services.rds.model.DBSubnetGroupDoesNotCoverEnoughAZsException;
import com.amazonaws.services.rds.model.DBSubnetGroupNotFoundException;
import com.amazonaws.services.rds.model.DBUpgradeDependencyFailureException;
import com.amazonaws.services.rds.model.DomainNotFoundException;
import com.amazonaws.services.rds.model.InstanceQuotaExceededException;
import com.amazonaws.services.rds.model.InsufficientDBInstanceCapacityException;
import com.amazonaws.services.rds.model.InvalidDBClusterStateException;
import com.amazonaws.services.rds.model.InvalidDBInstanceStateException;
import com.amazonaws.services.rds.model.InvalidDBSecurityGroupStateException;
import com.amazonaws.services.rds.model.InvalidDBSnapshotStateException;
import com.amazonaws.services.rds.model.InvalidRestoreException;
import com.amazonaws.services.rds.model.InvalidSubnetException;
import com.amazonaws.services.rds.model.InvalidVPCNetworkStateException;
import com.amazonaws.services.rds.model.KMSKeyNotAccessibleException;
import com.amazonaws.services.rds.model.OptionGroupNotFoundException;
import com.amazonaws.services.rds.model.PointInTimeRestoreNotEnabledException;
import com.amazonaws.services.rds.model.ProvisionedIopsNotAvailableInAZException;
import com.amazonaws.services.rds.model.ReservedDBInstanceAlreadyExistsException;
import com.amazonaws.services.rds.model.ReservedDBInstanceNotFoundException;
import com.amazonaws.services.rds.model.ReservedDBInstanceQuotaExceededException;
import com.amazonaws.services.rds.model.ReservedDBInstancesOfferingNotFoundException;
import com.amazonaws.services.rds.model.SnapshotQuotaExceededException;
import com.amazonaws.services.rds.model.StorageQuotaExceededException;
import com.amazonaws.services.rds.model.StorageTypeNotSupportedException;

import org.mule.extension.rds.api.error.RDSErrorType;
import org.mule.runtime.extension.api.exception.ModuleException;

public class RDSErrorUtils {

  /**
   * The class is a static helper only, and this private constructor keeps it from being
   * instantiated.
   */
  private RDSErrorUtils() {

  }

  /**
   * Builds a new ModuleException on each call instead of throwing, so the caller decides whether
   * to throw it. Example: an InstanceQuotaExceededException with message "quota hit" yields a
   * ModuleException with that message, type INSTANCE_QUOTA_EXCEEDED and the quota exception as
   * cause.
   */
  public static ModuleException getModuleException(Exception exception) {
    // Stays null only when exception is null, which is the single path that returns null.
    ModuleException resultModuleException = null;
    if (exception != null) {
      // The specific RDS types are tested only inside this branch, so a non-RDS exception skips
      // all 33 checks and drops to the UNKNOWN case at the bottom.
      if (exception instanceof AmazonRDSException) {
        // Branches are tested top to bottom and the first instanceof that holds wins, so a new
        // branch for a subclass of a listed type must sit above that type or it will never be
        // reached.
        if (exception instanceof DBInstanceAlreadyExistsException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.DB_INSTANCE_ALREADY_EXISTS, exception);
        } else if (exception instanceof InsufficientDBInstanceCapacityException) {
          // Lack of capacity gets its own type, apart from the quota types below, so a flow can
          // handle it separately from account limits.
          resultModuleException =
              new ModuleException(exception.getMessage(), RDSErrorType.INSUFFICIENT_DB_INSTANCE_CAPACITY, exception);
        } else if (exception instanceof DBParameterGroupNotFoundException) {
          // A missing parameter group and a missing security group each map to a distinct type, so
          // a flow can tell which referenced group was absent.
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.DB_PARAMETER_GROUP_NOT_FOUND, exception);
        } else if (exception instanceof DBSecurityGroupNotFoundException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.DB_SECURITY_GROUP_NOT_FOUND, exception);
        } else if (exception instanceof InstanceQuotaExceededException) {
          // Instance and storage quotas map to distinct types; snapshot and reserved-instance
          // quotas are handled further down.
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.INSTANCE_QUOTA_EXCEEDED, exception);
        } else if (exception instanceof StorageQuotaExceededException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.STORAGE_QUOTA_EXCEEDED, exception);
        } else if (exception instanceof DBSubnetGroupNotFoundException) {
          // Subnet group failures are split: a missing group here, and a group spanning too few
          // availability zones on the next branch.
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.DB_SUBNET_GROUP_NOT_FOUND, exception);
        } else if (exception instanceof DBSubnetGroupDoesNotCoverEnoughAZsException) {
          resultModuleException =
              new ModuleException(exception.getMessage(), RDSErrorType.DB_SUBNET_GROUP_DOES_NOT_COVER_ENOUGH_AZS, exception);
        } else if (exception instanceof InvalidDBClusterStateException) {
          // Cluster, subnet and VPC problems each keep a separate error type rather than sharing
          // one.
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.INVALID_DB_CLUSTER_STATE, exception);
        } else if (exception instanceof InvalidSubnetException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.INVALID_SUBNET, exception);
        } else if (exception instanceof InvalidVPCNetworkStateException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.INVALID_VPC_NETWORK_STATE, exception);
        } else if (exception instanceof ProvisionedIopsNotAvailableInAZException) {
          // Trace: a ProvisionedIopsNotAvailableInAZException fails the eleven checks above,
          // matches here and yields PROVISIONED_IOPS_NOT_AVAILABLE_IN_AZ.
          resultModuleException =
              new ModuleException(exception.getMessage(), RDSErrorType.PROVISIONED_IOPS_NOT_AVAILABLE_IN_AZ, exception);
        } else if (exception instanceof OptionGroupNotFoundException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.OPTION_GROUP_NOT_FOUND, exception);
        } else if (exception instanceof DBClusterNotFoundException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.DB_CLUSTER_NOT_FOUND, exception);
        } else if (exception instanceof StorageTypeNotSupportedException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.STORAGE_TYPE_NOT_SUPPORTED, exception);
        } else if (exception instanceof AuthorizationNotFoundException) {
          // Authorization, KMS key and domain failures follow, each passing the AWS message
          // through unchanged.
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.AUTHORIZATION_NOT_FOUND, exception);
        } else if (exception instanceof KMSKeyNotAccessibleException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.KMS_KEY_NOT_ACCESSIBLE, exception);
        } else if (exception instanceof DomainNotFoundException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.DOMAIN_NOT_FOUND, exception);
        } else if (exception instanceof DBSnapshotAlreadyExistsException) {
          // Snapshot outcomes are spread over this branch and later ones: already exists here,
          // then quota exceeded, invalid state and not found, each with its own type.
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.DB_SNAPSHOT_ALREADY_EXISTS, exception);
        } else if (exception instanceof InvalidDBInstanceStateException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.INVALID_DB_INSTANCE_STATE, exception);
        } else if (exception instanceof DBInstanceNotFoundException) {
          // Reached only after 20 earlier tests fail; a type's position does not change its
          // mapping unless one listed type extends another.
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.DB_INSTANCE_NOT_FOUND, exception);
        } else if (exception instanceof SnapshotQuotaExceededException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.SNAPSHOT_QUOTA_EXCEEDED, exception);
        } else if (exception instanceof InvalidDBSnapshotStateException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.INVALID_DB_SNAPSHOT_STATE, exception);
        } else if (exception instanceof DBSnapshotNotFoundException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.DB_SNAPSHOT_NOT_FOUND, exception);
        } else if (exception instanceof ReservedDBInstanceNotFoundException) {
          resultModuleException =
              new ModuleException(exception.getMessage(), RDSErrorType.RESERVED_DB_INSTANCE_NOT_FOUND, exception);
        } else if (exception instanceof ReservedDBInstancesOfferingNotFoundException) {
          resultModuleException =
              new ModuleException(exception.getMessage(), RDSErrorType.RESERVED_DB_INSTANCES_OFFERING_NOT_FOUND, exception);
        } else if (exception instanceof ReservedDBInstanceAlreadyExistsException) {
          resultModuleException =
              new ModuleException(exception.getMessage(), RDSErrorType.RESERVED_DB_INSTANCE_ALREADY_EXISTS, exception);
        } else if (exception instanceof ReservedDBInstanceQuotaExceededException) {
          resultModuleException =
              new ModuleException(exception.getMessage(), RDSErrorType.RESERVED_DB_INSTANCE_QUOTA_EXCEEDED, exception);
        } else if (exception instanceof PointInTimeRestoreNotEnabledException) {
          resultModuleException =
              new ModuleException(exception.getMessage(), RDSErrorType.POINT_IN_TIME_RESTORE_NOT_ENABLED, exception);
        } else if (exception instanceof InvalidRestoreException) {
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.INVALID_RESTORE, exception);
        } else if (exception instanceof DBUpgradeDependencyFailureException) {
          resultModuleException =
              new ModuleException(exception.getMessage(), RDSErrorType.DB_UPGRADE_DEPENDENCY_FAILURE, exception);
        } else if (exception instanceof CertificateNotFoundException) {
          // Certificate and security-group state failures are the last specific checks; any other
          // RDS exception after this falls through to UNKNOWN.
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.CERTIFICATE_NOT_FOUND, exception);
        } else if (exception instanceof InvalidDBSecurityGroupStateException) {
          resultModuleException =
              new ModuleException(exception.getMessage(), RDSErrorType.INVALID_DB_SECURITY_GROUP_STATE, exception);
        } else {
          // An AmazonRDSException subtype not listed above, or the base type itself, lands here,
          // so newly added service exceptions are reported as UNKNOWN until a branch is added for
          // them.
          resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.UNKNOWN, exception);
        }
      } else {
        // Non-RDS exceptions, for example an IllegalArgumentException with message "bad id", also
        // become UNKNOWN while keeping their message and cause.
        resultModuleException = new ModuleException(exception.getMessage(), RDSErrorType.UNKNOWN, exception);
      }
    }
    // Exactly one ModuleException is built for any non-null input.
    return resultModuleException;
  }
}
