/*
 * Holds one record matched by a duplicate rule: the record's fields as a name-to-value map, a
 * match confidence score, field differences and additional information entries.
 */
package org.mule.extension.salesforce.api.utility;

import java.util.Map;

public class MatchRecord {

  /**
   * The two arrays start empty, but record starts null until setRecord is called, so callers
   * should check it before use.
   */
  private AdditionalInformationMap[] additionalInformation = new AdditionalInformationMap[] {};
  private FieldDiff[] fieldDiffs = new FieldDiff[] {};
  private double matchConfidence;
  private Map<String, Object> record;

  public AdditionalInformationMap[] getAdditionalInformation() {
    return additionalInformation;
  }

  public void setAdditionalInformation(AdditionalInformationMap[] additionalInformation) {
    this.additionalInformation = additionalInformation;
  }

  public FieldDiff[] getFieldDiffs() {
    return fieldDiffs;
  }

  public void setFieldDiffs(FieldDiff[] fieldDiffs) {
    this.fieldDiffs = fieldDiffs;
  }

  public double getMatchConfidence() {
    return matchConfidence;
  }

  public void setMatchConfidence(double matchConfidence) {
    this.matchConfidence = matchConfidence;
  }

  public Map<String, Object> getRecord() {
    return record;
  }

  public void setRecord(Map<String, Object> record) {
    this.record = record;
  }
}
