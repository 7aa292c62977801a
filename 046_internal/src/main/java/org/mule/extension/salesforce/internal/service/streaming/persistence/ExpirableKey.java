/*
 * Pairs a stored long value with its creation time in epoch milliseconds, so a store can expire
 * entries by age. Equality and hashing use both fields, but ordering uses only the stored value. A
 * sorted set built on this ordering treats two keys with the same value as one, whatever their
 * timestamps.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps a key with the timestamp that indicates when the key entry was created.
 */
public class ExpirableKey implements Comparable<ExpirableKey>, Serializable {

  private static final long serialVersionUID = 1332430308349688141L;

  private final long createdTimestamp;
  private final long storedValue;

  public ExpirableKey(final long utcTimestamp, final long storedValue) {
    this.createdTimestamp = utcTimestamp;
    this.storedValue = storedValue;
  }

  public long getCreatedTimestamp() {
    return createdTimestamp;
  }

  /**
   * Returns the primitive boxed as Long, which callers use in Optional and stream mapping.
   */
  public Long getStoredValue() {
    return storedValue;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ExpirableKey that = (ExpirableKey) o;
    return createdTimestamp == that.createdTimestamp &&
        storedValue == that.storedValue;
  }

  @Override
  public int hashCode() {
    return Objects.hash(createdTimestamp, storedValue);
  }

  @Override
  public int compareTo(@NotNull final ExpirableKey o) {
    // Orders by stored value only; e.g. keys (time 500, value 9) and (time 0, value 9) compare as
    // 0 even though equals is false.
    return Long.compare(this.storedValue, o.storedValue);
  }

  @Override
  public String toString() {
    return "ExpirableKey{" +
        "'createdTimestamp' = " + createdTimestamp
        + ", 'storedValue' = " + storedValue
        + "}";
  }
}
