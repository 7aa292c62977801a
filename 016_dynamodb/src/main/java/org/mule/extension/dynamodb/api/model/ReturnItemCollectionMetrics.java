/*
 * Declares two choices, SIZE or NONE, for item collection metrics.
 */
package org.mule.extension.dynamodb.api.model;

public enum ReturnItemCollectionMetrics {
    SIZE,
    NONE
}
