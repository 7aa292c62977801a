/*
 * Declares five return choices, NONE among them, as plain constants.
 */
package org.mule.extension.dynamodb.api.model;

public enum ReturnValue {
    NONE,
    ALL_OLD,
    UPDATED_OLD,
    ALL_NEW,
    UPDATED_NEW

}
