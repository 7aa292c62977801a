/*
 * Declares four selection modes, from all attributes to count only.
 */
package org.mule.extension.dynamodb.api.model;

public enum Select {
    ALL_ATTRIBUTES,

    ALL_PROJECTED_ATTRIBUTES,

    SPECIFIC_ATTRIBUTES,


    COUNT

}
