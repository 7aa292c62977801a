/*
 * Sits between DuplicateResult and MatchRecord: for one rule, it carries the matching entity type,
 * the match engine, the matched records, any errors and a success flag.
 */
package org.mule.extension.salesforce.api.utility;

/*
 * Custom data object holding the result of a find duplicates match
 */
public class MatchResult {

  private String entityType;
  /**
   * errors and matchRecords default to empty arrays; the string fields default to null.
   */
  private org.mule.extension.salesforce.api.Error[] errors =  new org.mule.extension.salesforce.api.Error[] {};
  private String matchEngine;
  private MatchRecord[] matchRecords =  new MatchRecord[] {};;
  private String rule;
  /**
   * size is stored independently of matchRecords and starts at zero, so setting one does not
   * update the other.
   */
  private int size;
  /**
   * success stays false until setSuccess runs.
   */
  private boolean success;

  public String getEntityType() {
    return entityType;
  }

  public void setEntityType(String entityType) {
    this.entityType = entityType;
  }

  public org.mule.extension.salesforce.api.Error[] getErrors() {
    return errors;
  }

  public void setErrors(org.mule.extension.salesforce.api.Error[] errors) {
    this.errors = errors;
  }

  public String getMatchEngine() {
    return matchEngine;
  }

  public void setMatchEngine(String matchEngine) {
    this.matchEngine = matchEngine;
  }

  public MatchRecord[] getMatchRecords() {
    return matchRecords;
  }

  public void setMatchRecords(MatchRecord[] matchRecords) {
    this.matchRecords = matchRecords;
  }

  public String getRule() {
    return rule;
  }

  public void setRule(String rule) {
    this.rule = rule;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

}
