package org.mule.extension.dynamodb.api.model;

/**
 * DynamoDB TableStatus enum.
 */
public enum TableStatus {
    /**
     * The table is being created.
     */
    CREATING,
    /**
     * The table is being updated.
     */
    UPDATING,

    /**
     * The table is being deleted.
     */
    DELETING,
    /**
     * The table is ready for use.
     */
    ACTIVE;
}
