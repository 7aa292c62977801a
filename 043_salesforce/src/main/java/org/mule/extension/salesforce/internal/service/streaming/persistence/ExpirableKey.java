/*
 * Immutable pair of a long id and the epoch-millisecond time it was recorded, serializable so it
 * can be written to an object store. Equality and hashing use both fields, but ordering uses only
 * the stored value.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class ExpirableKey implements Comparable<ExpirableKey>, Serializable {

  private static final long serialVersionUID = 1332430308349688141L;
  private final long createdTimestamp;
  private final long storedValue;

  public ExpirableKey(long utcTimestamp, long storedValue) {
    this.createdTimestamp = utcTimestamp;
    this.storedValue = storedValue;
  }

  public long getCreatedTimestamp() {
    return createdTimestamp;
  }

  public Long getStoredValue() {
    return storedValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    ExpirableKey that = (ExpirableKey) o;
    return createdTimestamp == that.createdTimestamp && storedValue == that.storedValue;
  }

  @Override
  public int hashCode() {
    return Objects.hash(createdTimestamp, storedValue);
  }

  /**
   * Keys with the same value but different timestamps compare as 0, so a sorted set keeps only the
   * first one added.
   */
  @Override
  public int compareTo(@NotNull ExpirableKey o) {
    return Long.compare(this.storedValue, o.storedValue);
  }

  @Override
  public String toString() {
    return "ExpirableKey{" +
        "'createdTimestamp' = " + createdTimestamp +
        ", 'storedValue' = " + storedValue +
        '}';
  }
}
