package org.mule.extension.dynamodb.api.model;

/**
 * Enum equivalent in Mule to the {@link software.amazon.awssdk.services.dynamodb.model.KeyType} AWS DyanmoDB enum.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB enum since it may include valuable information for understanding this one.
 *
 */
public enum KeyType {

  /**
   * Partition key.
   */
  HASH,

  /**
   * Sort key
   */
  RANGE

}
