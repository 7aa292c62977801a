/*
 * Mutable holder for the outcome of a deleted-records query: the records found plus the two time
 * bounds that go with them.
 */
package org.mule.extension.salesforce.api.utility;

import java.time.LocalDateTime;

public class GetDeletedResult {

  /**
   * Starts as an empty array, so the getter returns a non-null array until the setter is called,
   * possibly with null.
   */
  private DeletedRecord[] deletedRecords = new DeletedRecord[0];

  /**
   * Both time bounds start null and are only filled through their setters.
   */
  private LocalDateTime earliestDateAvailable;

  private LocalDateTime latestDateCovered;

  public DeletedRecord[] getDeletedRecords() {
    return deletedRecords;
  }

  public void setDeletedRecords(final DeletedRecord[] deletedRecords) {
    this.deletedRecords = deletedRecords;
  }

  public LocalDateTime getEarliestDateAvailable() {
    return earliestDateAvailable;
  }

  public void setEarliestDateAvailable(LocalDateTime earliestDateAvailable) {
    this.earliestDateAvailable = earliestDateAvailable;
  }

  public LocalDateTime getLatestDateCovered() {
    return latestDateCovered;
  }

  public void setLatestDateCovered(LocalDateTime latestDateCovered) {
    this.latestDateCovered = latestDateCovered;
  }
}
