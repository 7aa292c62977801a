/*
 * Declares three capacity reporting choices: INDEXES, TOTAL or NONE.
 */
package org.mule.extension.dynamodb.api.model;

public enum ReturnConsumedCapacity {
    INDEXES,
    TOTAL,
    NONE
}
