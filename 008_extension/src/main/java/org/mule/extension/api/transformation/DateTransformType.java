/*
 * Lists the supported date transform options; each constant carries the display label that
 * parameters store and the value provider offers.
 */
package org.mule.extension.api.transformation;

/**
 * Supported date transform types
 *
 */
public enum DateTransformType {
  STRING("String"), JAVA_TIME_LOCAL("java.time - LocalDate and LocalDateTime"),
  JAVA_TIME_OFFSET("java.time - LocalDate and OffsetDateTime");

  /**
   * The label, not the constant name, is what parameters hold and compare.
   */
  private final String stringValue;

  DateTransformType(String stringValue) {
    this.stringValue = stringValue;
  }

  public String getStringValue() {
    return stringValue;
  }
}
