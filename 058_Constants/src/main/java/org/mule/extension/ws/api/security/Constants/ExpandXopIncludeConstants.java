/*
 * Two constants whose toString yields the lowercase words "true" and "false", convertible to
 * Boolean.
 */
package org.mule.extension.ws.api.security.Constants;

public enum ExpandXopIncludeConstants {
    TRUE("true"),
    FALSE("false");

    private String value;

    ExpandXopIncludeConstants(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    public Boolean toBoolean() {
        // Enum identity check; FALSE yields Boolean.FALSE.
        return this == TRUE ? Boolean.TRUE : Boolean.FALSE;
    }
}
