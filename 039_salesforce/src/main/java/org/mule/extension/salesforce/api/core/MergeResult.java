/*
 * Extends Result with two lists of IDs from a merge: the merged record IDs and the updated related
 * IDs. Both stay null until their setters are called.
 */
package org.mule.extension.salesforce.api.core;

import java.util.List;

public class MergeResult extends Result {

    private List<String> mergedRecordIds;
    private List<String> updatedRelatedIds;

    public List<String> getMergedRecordIds() {
        return mergedRecordIds;
    }

    public void setMergedRecordIds(List<String> mergedRecordIds) {
        this.mergedRecordIds = mergedRecordIds;
    }

    public List<String> getUpdatedRelatedIds() {
        return updatedRelatedIds;
    }

    public void setUpdatedRelatedIds(List<String> updatedRelatedIds) {
        this.updatedRelatedIds = updatedRelatedIds;
    }
}
