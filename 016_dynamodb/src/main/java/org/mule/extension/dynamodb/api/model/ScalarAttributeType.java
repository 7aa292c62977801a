/*
 * Declares the three scalar attribute types: string, number and binary.
 */
package org.mule.extension.dynamodb.api.model;

public enum ScalarAttributeType {
    STRING,
    NUMBER,
    BINARY
}
