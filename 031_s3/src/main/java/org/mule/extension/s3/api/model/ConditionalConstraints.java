/*
 * Carries a pair of timestamps that make an operation depend on when an object was last changed.
 * Either timestamp may be null, and the no-argument constructor leaves both null. There are no
 * setters, and equals and hashCode compare both fields with null-safe Objects calls, so two
 * instances with both fields null are equal.
 */
package org.mule.extension.s3.api.model;

import java.time.LocalDateTime;
import java.util.Objects;

import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * A POJO to wrap together some operation conditional parameters
 */
public final class ConditionalConstraints {

  @Summary("A constant constraint for a common scenario where no constraints are specified at all")
  private LocalDateTime modifiedSince;
  /**
   * LocalDateTime holds no zone or offset, so the instant these values denote depends on the zone
   * whoever reads them applies.
   */
  private LocalDateTime unmodifiedSince;

  public ConditionalConstraints() {}

  /**
   * No ordering check is made between the two bounds; any pair is stored as given, including one
   * where unmodifiedSince precedes modifiedSince.
   */
  public ConditionalConstraints(LocalDateTime modifiedSince, LocalDateTime unmodifiedSince) {
    this.modifiedSince = modifiedSince;
    this.unmodifiedSince = unmodifiedSince;
  }

  public LocalDateTime getModifiedSince() {
    return modifiedSince;
  }

  public LocalDateTime getUnmodifiedSince() {
    return unmodifiedSince;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConditionalConstraints that = (ConditionalConstraints) o;
    return Objects.equals(modifiedSince, that.modifiedSince) && Objects.equals(unmodifiedSince, that.unmodifiedSince);
  }

  @Override
  public int hashCode() {
    return Objects.hash(modifiedSince, unmodifiedSince);
  }
}
