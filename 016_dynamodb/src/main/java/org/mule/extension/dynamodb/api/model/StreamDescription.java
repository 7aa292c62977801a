/*
 * Gathers what is known about one stream into a serializable bean: identity strings, status and
 * view type enums, a creation time, the table name, the key schema, the list of shards and the id
 * of the last shard evaluated. The nine fields are set through the constructor or the setters and
 * read back through the getters, with no checks and no copying of the lists. Equality and hash
 * code span all nine fields, including every element of both lists.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

public class StreamDescription implements Serializable {


    private String streamArn;

    
    private String streamLabel;

    
    private StreamStatus streamStatus;

    
    private StreamViewType streamViewType;

    
    /**
     * LocalDateTime carries no zone or offset, so the stored value is a wall-clock time whose zone
     * is fixed only by whoever fills it.
     */
    private LocalDateTime creationRequestDateTime;

    
    private String tableName;

    
    /**
     * Kept by reference, so adding to the caller's list after construction also changes this
     * description.
     */
    private List<KeySchemaElement> keySchema;

    
    /**
     * Shared in the same way as keySchema. Equality compares the shards in order through
     * Shard.equals.
     */
    private List<Shard> shards;

    
    /**
     * A plain shard id string, independent of the ids inside shards; null is stored as given.
     */
    private String lastEvaluatedShardId;

    public StreamDescription() {
    }

    /**
     * Takes nine positional arguments, several of them Strings. Swapping streamArn, streamLabel,
     * tableName or lastEvaluatedShardId still compiles, so check the order when calling.
     */
    public StreamDescription(String streamArn, String streamLabel, StreamStatus streamStatus,
            StreamViewType streamViewType, LocalDateTime creationRequestDateTime,
            String tableName, List<KeySchemaElement> keySchema, List<Shard> shards, String lastEvaluatedShardId) {
        this.streamArn = streamArn;
        this.streamLabel = streamLabel;
        this.streamStatus = streamStatus;
        this.streamViewType = streamViewType;
        this.creationRequestDateTime = creationRequestDateTime;
        this.tableName = tableName;
        this.keySchema = keySchema;
        this.shards = shards;
        this.lastEvaluatedShardId = lastEvaluatedShardId;
    }

    public String getStreamArn() {
        return this.streamArn;
    }

    public String getStreamLabel() {
        return this.streamLabel;
    }

    public StreamStatus getStreamStatus() {
        return this.streamStatus;
    }

    public StreamViewType getStreamViewType() {
        return this.streamViewType;
    }

    public LocalDateTime getCreationRequestDateTime() {
        return this.creationRequestDateTime;
    }

    public String getTableName() {
        return this.tableName;
    }

    public List<KeySchemaElement> getKeySchema() {
        return this.keySchema;
    }

    public List<Shard> getShards() {
        return this.shards;
    }

    public String getLastEvaluatedShardId() {
        return this.lastEvaluatedShardId;
    }

    public void setStreamArn(String streamArn) {
        this.streamArn = streamArn;
    }

    public void setStreamLabel(String streamLabel) {
        this.streamLabel = streamLabel;
    }

    public void setStreamStatus(StreamStatus streamStatus) {
        this.streamStatus = streamStatus;
    }

    public void setStreamViewType(StreamViewType streamViewType) {
        this.streamViewType = streamViewType;
    }

    public void setCreationRequestDateTime(LocalDateTime creationRequestDateTime) {
        this.creationRequestDateTime = creationRequestDateTime;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setKeySchema(List<KeySchemaElement> keySchema) {
        this.keySchema = keySchema;
    }

    public void setShards(List<Shard> shards) {
        this.shards = shards;
    }

    public void setLastEvaluatedShardId(String lastEvaluatedShardId) {
        this.lastEvaluatedShardId = lastEvaluatedShardId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StreamDescription that = (StreamDescription) o;
        // Enums are compared with == and the rest with Objects.equals, so nulls on both sides
        // match and list order counts.
        return Objects.equals(streamArn, that.streamArn) && Objects.equals(streamLabel, that.streamLabel) &&
                streamStatus == that.streamStatus &&
                streamViewType == that.streamViewType &&
                Objects.equals(creationRequestDateTime, that.creationRequestDateTime) &&
                Objects.equals(tableName, that.tableName) && Objects.equals(keySchema, that.keySchema) &&
                Objects.equals(shards, that.shards) && Objects.equals(lastEvaluatedShardId, that.lastEvaluatedShardId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(streamArn, streamLabel, streamStatus, streamViewType, creationRequestDateTime, tableName,
                keySchema, shards, lastEvaluatedShardId);
    }
}
