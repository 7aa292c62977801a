/*
 * Mutable holder for one matched record: its field values as a map keyed by string, a list of
 * FieldDiffDTO entries, a list of AdditionalInformationMapDTO entries and a match confidence.
 * Setters store the given references as they are, and getters return those same lists and map, so
 * callers share them. matchConfidence is 0.0 and the references are null until set.
 */
package org.mule.extension.salesforce.internal.service.dto.core;

import java.util.List;
import java.util.Map;

public class MatchRecordDTO {
    private List<AdditionalInformationMapDTO> additionalInformationMapDTOs;
    private List<FieldDiffDTO> fieldDiffs;
    private double             matchConfidence;
    private Map<String, Object> record;

    public List<AdditionalInformationMapDTO> getAdditionalInformationMapDTOs() {
        return additionalInformationMapDTOs;
    }

    public void setAdditionalInformationMapDTOs(List<AdditionalInformationMapDTO> additionalInformationMapDTOs) {
        this.additionalInformationMapDTOs = additionalInformationMapDTOs;
    }

    public List<FieldDiffDTO> getFieldDiffs() {
        return fieldDiffs;
    }

    public void setFieldDiffs(List<FieldDiffDTO> fieldDiffs) {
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
