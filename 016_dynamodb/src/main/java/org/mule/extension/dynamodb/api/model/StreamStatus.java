/*
 * Declares four stream states; comparison is by constant identity.
 */
package org.mule.extension.dynamodb.api.model;

public enum StreamStatus {
    ENABLING,
    ENABLED,
    DISABLING,
    DISABLED
}
