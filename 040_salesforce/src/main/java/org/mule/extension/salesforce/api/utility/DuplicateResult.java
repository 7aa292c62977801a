/*
 * Data holder for one duplicate rule's outcome inside a FindDuplicatesResult: the rule name and
 * its entity type, an error message, whether saving is allowed, and the MatchResult entries that
 * rule produced.
 */
package org.mule.extension.salesforce.api.utility;

/*
 * Custom data object holding a duplicate result of the find duplicates operation
 */
public class DuplicateResult {

  private String duplicateRule;
  private String duplicateRuleEntityType;
  private String errorMessage;
  /**
   * Starts as an empty array so callers can iterate without a null check; setMatchResults stores
   * whatever array it is given, null included.
   */
  private MatchResult[] matchResults = new MatchResult[] {};
  private boolean allowSave;

  public String getDuplicateRule() {
    return duplicateRule;
  }

  public void setDuplicateRule(String duplicateRule) {
    this.duplicateRule = duplicateRule;
  }

  public String getDuplicateRuleEntityType() {
    return duplicateRuleEntityType;
  }

  public void setDuplicateRuleEntityType(String duplicateRuleEntityType) {
    this.duplicateRuleEntityType = duplicateRuleEntityType;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public MatchResult[] getMatchResults() {
    return matchResults;
  }

  public void setMatchResults(MatchResult[] matchResults) {
    this.matchResults = matchResults;
  }

  public boolean isAllowSave() {
    return allowSave;
  }

  public void setAllowSave(boolean allowSave) {
    this.allowSave = allowSave;
  }

}
