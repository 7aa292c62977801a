package org.mule.extension.salesforce.internal.service.streaming.persistence;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for adding a createdTimestamp to a Long key so it can be later be evicted.
 * It also makes it comparable in order to be ordered in a set.
 */
public class ExpirableKey implements Comparable<ExpirableKey>, Serializable {

  /**
   * createdTimestamp is compared against the same millisecond clock that the store's expiration
   * check reads.
   */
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
    return createdTimestamp == that.createdTimestamp &&
        storedValue == that.storedValue;
  }

  @Override
  public int hashCode() {
    return Objects.hash(createdTimestamp, storedValue);
  }

  @Override
  public int compareTo(@NotNull ExpirableKey o) {
    // Ordering uses storedValue only, unlike equals. In a sorted set, re-adding an id keeps the
    // first entry and its timestamp, so expiry counts from the first add.
    return Long.compare(storedValue, o.storedValue);
  }

  @Override
  public String toString() {
    return "ExpirableKey{" +
        "'createdTimestamp' = " + createdTimestamp +
        ", 'storedValue' = " + storedValue +
        '}';
  }
}
