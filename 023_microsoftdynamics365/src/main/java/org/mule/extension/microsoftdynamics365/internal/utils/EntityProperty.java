/*
 * Names of attribute metadata flags; toString returns the wrapped name, so a constant can stand
 * wherever that name is needed as text.
 */
package org.mule.extension.microsoftdynamics365.internal.utils;

public enum EntityProperty {

    IS_VALID_FOR_CREATE("IsValidForCreate"),
    IS_VALID_FOR_UPDATE("IsValidForUpdate"),
    IS_VALID_FOR_READ("IsValidForRead"),
    IS_VALID_FOR_SELECT("IsValidForRead");

    private String value;

    private EntityProperty(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
