/*
 * Four labels for how compared values relate: DIFFERENT, NULL, SAME, SIMILAR.
 */
package org.mule.extension.salesforce.internal.service.dto.core;

public enum DifferenceTypeDTO {
    DIFFERENT, NULL, SAME, SIMILAR;
}
