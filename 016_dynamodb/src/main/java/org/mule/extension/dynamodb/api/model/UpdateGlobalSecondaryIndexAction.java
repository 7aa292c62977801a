/*
 * Pairs a global secondary index name with a new provisioned throughput as a mutable, serializable
 * bean; equals and hashCode compare both fields, and either field may be null.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * DynamoDB UpdateGlobalSecondaryIndexAction object.
 */
public class UpdateGlobalSecondaryIndexAction implements Serializable {

    private static final long serialVersionUID = 1316139858781491868L;

    private String indexName;
    private ProvisionedThroughput provisionedThroughput;

    public UpdateGlobalSecondaryIndexAction() {}

    /**
     * Stores both references as given, without checks; the no-argument constructor and the setters
     * allow building the same object in steps.
     */
    public UpdateGlobalSecondaryIndexAction(String indexName, ProvisionedThroughput provisionedThroughput) {
        this.indexName = indexName;
        this.provisionedThroughput = provisionedThroughput;
    }

    public String getIndexName() {
        return indexName;
    }

    public ProvisionedThroughput getProvisionedThroughput() {
        return provisionedThroughput;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public void setProvisionedThroughput(ProvisionedThroughput provisionedThroughput) {
        this.provisionedThroughput = provisionedThroughput;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UpdateGlobalSecondaryIndexAction that = (UpdateGlobalSecondaryIndexAction) o;
        // Null-safe on both fields: two actions with the same name and null throughput are equal,
        // while differing throughput values make them unequal even for the same index name.
        return Objects.equals(indexName, that.indexName) &&
            Objects.equals(provisionedThroughput, that.provisionedThroughput);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indexName, provisionedThroughput);
    }
}
