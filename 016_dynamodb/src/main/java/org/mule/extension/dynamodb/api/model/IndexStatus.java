package org.mule.extension.dynamodb.api.model;

/**
 * Enum equivalent in Mule to the {@link software.amazon.awssdk.services.dynamodb.model.IndexStatus} AWS DyanmoDB enum.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB enum since it may include valuable information for understanding this one.
 *
 */
public enum IndexStatus {

  /**
   * The index is being created.
   */
  CREATING,

  /**
   * The index is being updated.
   */
  UPDATING,

  /**
   * The index is being deleted.
   */
  DELETING,

  /**
   * The index is ready for use.
   */
  ACTIVE

}
