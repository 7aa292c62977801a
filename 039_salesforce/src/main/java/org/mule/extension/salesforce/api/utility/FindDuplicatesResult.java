/*
 * Result type that adds a list of DuplicateResult entries to whatever AbstractResult carries.
 */
package org.mule.extension.salesforce.api.utility;

import java.util.List;

import org.mule.extension.salesforce.api.AbstractResult;

public class FindDuplicatesResult extends AbstractResult {

  /**
   * Starts null, not empty, until the setter runs.
   */
  private List<DuplicateResult> duplicateResults;

  public List<DuplicateResult> getDuplicateResults() {
    return duplicateResults;
  }

  public void setDuplicateResults(List<DuplicateResult> duplicateResults) {
    this.duplicateResults = duplicateResults;
  }

}
