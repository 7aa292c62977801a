/*
 * Top of the find-duplicates result tree: it holds DuplicateResult entries, each of which holds
 * MatchResult entries, which in turn hold MatchRecord entries.
 */
package org.mule.extension.salesforce.api.utility;

/*
 * Custom data object holding the result of the find duplicates operation
 */
public class FindDuplicatesResult {

  /**
   * Both arrays default to empty so a fresh result can be looped over without null checks; success
   * stays false until setSuccess is called.
   */
  private DuplicateResult[] duplicateResults =  new DuplicateResult[] {};
  private org.mule.extension.salesforce.api.Error[] errors =  new org.mule.extension.salesforce.api.Error[] {};
  private boolean success;


  public DuplicateResult[] getDuplicateResults() {
    return duplicateResults;
  }

  public void setDuplicateResults(DuplicateResult[] duplicateResults) {
    this.duplicateResults = duplicateResults;
  }

  public org.mule.extension.salesforce.api.Error[] getErrors() {
    return errors;
  }

  public void setErrors(org.mule.extension.salesforce.api.Error[] errors) {
    this.errors = errors;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

}
