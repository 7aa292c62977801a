/*
 * Maps injectionMode configuration strings to the four placements the injectors use. fromString
 * needs an exact, case-sensitive match and throws IllegalArgumentException otherwise, null
 * included.
 */
package com.valrino.software.qflex.mule.analytics.injection;

public enum SnippetInjectionMode {

    InsertBefore("insert-before"),
    InsertAfter("insert-after"),
    InsertInside("insert-inside"),
    Replace("replace");

    private String mode;

    SnippetInjectionMode(String mode) {
        this.mode = mode;
    }

    public String getValue() {
        return mode;
    }

    public static SnippetInjectionMode fromString(String value) {
        for (SnippetInjectionMode mode : SnippetInjectionMode.values()) {
            if (mode.getValue().equals(value)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Invalid SnippetInjectionMode value: " + value);
    }
}
