/*
 * Mutable holder for one duplicate-check result: an allowSave flag, the duplicateRule and
 * duplicateRuleEntityType strings, an error message, and a list of MatchResultDTO entries. It has
 * no logic or validation. allowSave stays false and the other fields stay null until their setters
 * run. The list is stored and returned as the same reference, so changes made by a caller are
 * visible through this object.
 */
package org.mule.extension.salesforce.internal.service.dto.core;

import java.util.List;

public class DuplicateResultDTO {
    private boolean allowSave;
    private String  duplicateRule;
    private String  duplicateRuleEntityType;
    private String  errorMessage;
    private List<MatchResultDTO> matchResults;

    public boolean isAllowSave() {
        return allowSave;
    }

    public void setAllowSave(boolean allowSave) {
        this.allowSave = allowSave;
    }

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

    public List<MatchResultDTO> getMatchResults() {
        return matchResults;
    }

    public void setMatchResults(List<MatchResultDTO> matchResults) {
        this.matchResults = matchResults;
    }
}
