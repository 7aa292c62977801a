/*
 * Holds a DynamoDB table's description as a mutable, serializable bean with fourteen fields. The
 * all-arguments constructor or the setters fill the fields, and the getters hand back the same
 * references, with no copying or checks. Every field may be null, including the boxed Long counts,
 * and the no-argument constructor leaves all of them null. equals and hashCode both cover all
 * fourteen fields in the same order. Two instances therefore match only when every field matches,
 * and a change to any field through a setter changes the hash.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

/**
 * TableDescription object.
 */
public class TableDescription implements Serializable {

    /**
     * Fixes the version of the serialized form; changing it makes instances serialized under the
     * old value fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 4490551969842168648L;

    /**
     * Attribute, key and index lists are stored and returned as the caller's own list objects. A
     * change made to a list after it is passed in, or after a getter returns it, is seen by this
     * object and by its equals and hashCode.
     */
    private List<AttributeDefinition> attributeDefinitions;
    private String tableName;
    private List<KeySchemaElement> keySchema;
    private String tableStatus;
    private LocalDateTime creationDateTime;
    private ProvisionedThroughputDescription provisionedThroughput;
    /**
     * Sizes and counts are boxed Long so that an unset value stays null rather than reading as
     * zero; callers that unbox them must handle null.
     */
    private Long tableSizeBytes;
    private Long itemCount;
    private String tableArn;
    private List<LocalSecondaryIndexDescription> localSecondaryIndexes;
    private List<GlobalSecondaryIndexDescription> globalSecondaryIndexes;
    private StreamSpecification streamSpecification;
    private String latestStreamLabel;
    private String latestStreamArn;

    public TableDescription() {}

    /**
     * Assigns each argument to the field in the same position, without validation. Several
     * parameters share a type (four String, three List, two Long), so swapped arguments of the
     * same type compile and go unnoticed, for example passing itemCount where tableSizeBytes is
     * expected.
     */
    public TableDescription(List<AttributeDefinition> attributeDefinitions,
                            String tableName,
                            List<KeySchemaElement> keySchema,
                            String tableStatus,
                            LocalDateTime creationDateTime,
                            ProvisionedThroughputDescription provisionedThroughput,
                            Long tableSizeBytes,
                            Long itemCount,
                            String tableArn,
                            List<LocalSecondaryIndexDescription> localSecondaryIndexes,
                            List<GlobalSecondaryIndexDescription> globalSecondaryIndexes,
                            StreamSpecification streamSpecification,
                            String latestStreamLabel,
                            String latestStreamArn) {
        this.attributeDefinitions = attributeDefinitions;
        this.tableName = tableName;
        this.keySchema = keySchema;
        this.tableStatus = tableStatus;
        this.creationDateTime = creationDateTime;
        this.provisionedThroughput = provisionedThroughput;
        this.tableSizeBytes = tableSizeBytes;
        this.itemCount = itemCount;
        this.tableArn = tableArn;
        this.localSecondaryIndexes = localSecondaryIndexes;
        this.globalSecondaryIndexes = globalSecondaryIndexes;
        this.streamSpecification = streamSpecification;
        this.latestStreamLabel = latestStreamLabel;
        this.latestStreamArn = latestStreamArn;
    }

    public List<AttributeDefinition> getAttributeDefinitions() {
        return attributeDefinitions;
    }

    public String getTableName() {
        return tableName;
    }

    public List<KeySchemaElement> getKeySchema() {
        return keySchema;
    }

    public String getTableStatus() {
        return tableStatus;
    }

    public LocalDateTime getCreationDateTime() {
        return creationDateTime;
    }

    public ProvisionedThroughputDescription getProvisionedThroughput() {
        return provisionedThroughput;
    }

    public Long getTableSizeBytes() {
        return tableSizeBytes;
    }

    public Long getItemCount() {
        return itemCount;
    }

    public String getTableArn() {
        return tableArn;
    }

    public List<LocalSecondaryIndexDescription> getLocalSecondaryIndexes() {
        return localSecondaryIndexes;
    }

    public List<GlobalSecondaryIndexDescription> getGlobalSecondaryIndexes() {
        return globalSecondaryIndexes;
    }

    public StreamSpecification getStreamSpecification() {
        return streamSpecification;
    }

    public String getLatestStreamLabel() {
        return latestStreamLabel;
    }

    public String getLatestStreamArn() {
        return latestStreamArn;
    }

    public void setAttributeDefinitions(List<AttributeDefinition> attributeDefinitions) {
        this.attributeDefinitions = attributeDefinitions;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setKeySchema(List<KeySchemaElement> keySchema) {
        this.keySchema = keySchema;
    }

    public void setTableStatus(String tableStatus) {
        this.tableStatus = tableStatus;
    }

    public void setCreationDateTime(LocalDateTime creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    public void setProvisionedThroughput(ProvisionedThroughputDescription provisionedThroughput) {
        this.provisionedThroughput = provisionedThroughput;
    }

    public void setTableSizeBytes(Long tableSizeBytes) {
        this.tableSizeBytes = tableSizeBytes;
    }

    public void setItemCount(Long itemCount) {
        this.itemCount = itemCount;
    }

    public void setTableArn(String tableArn) {
        this.tableArn = tableArn;
    }

    public void setLocalSecondaryIndexes(List<LocalSecondaryIndexDescription> localSecondaryIndexes) {
        this.localSecondaryIndexes = localSecondaryIndexes;
    }

    public void setGlobalSecondaryIndexes(List<GlobalSecondaryIndexDescription> globalSecondaryIndexes) {
        this.globalSecondaryIndexes = globalSecondaryIndexes;
    }

    public void setStreamSpecification(StreamSpecification streamSpecification) {
        this.streamSpecification = streamSpecification;
    }

    public void setLatestStreamLabel(String latestStreamLabel) {
        this.latestStreamLabel = latestStreamLabel;
    }

    public void setLatestStreamArn(String latestStreamArn) {
        this.latestStreamArn = latestStreamArn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass() rather than instanceof means an instance of a subclass is never equal
        // to a TableDescription, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TableDescription that = (TableDescription) o;
        // Objects.equals is null-safe and compares by value: two null tableSizeBytes match, null
        // against 0L does not, and two separate Long objects both holding 1024 match. Lists
        // compare element by element in order, so the same key schema elements in a different
        // order make the objects unequal.
        return Objects.equals(attributeDefinitions, that.attributeDefinitions) &&
            Objects.equals(tableName, that.tableName) &&
            Objects.equals(keySchema, that.keySchema) &&
            Objects.equals(tableStatus, that.tableStatus) &&
            Objects.equals(creationDateTime, that.creationDateTime) &&
            Objects.equals(provisionedThroughput, that.provisionedThroughput) &&
            Objects.equals(tableSizeBytes, that.tableSizeBytes) &&
            Objects.equals(itemCount, that.itemCount) &&
            Objects.equals(tableArn, that.tableArn) &&
            Objects.equals(localSecondaryIndexes, that.localSecondaryIndexes) &&
            Objects.equals(globalSecondaryIndexes, that.globalSecondaryIndexes) &&
            Objects.equals(streamSpecification, that.streamSpecification) &&
            Objects.equals(latestStreamLabel, that.latestStreamLabel) &&
            Objects.equals(latestStreamArn, that.latestStreamArn);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hashes. Because
        // the fields are mutable, an instance used as a HashMap key or HashSet element must not be
        // changed while stored there, or lookups will miss it.
        return Objects.hash(attributeDefinitions, tableName, keySchema, tableStatus, creationDateTime, provisionedThroughput,
                            tableSizeBytes, itemCount, tableArn, localSecondaryIndexes, globalSecondaryIndexes,
                            streamSpecification, latestStreamLabel, latestStreamArn);
    }
}
