/*
 * Describes one shard as a serializable bean holding its id, a sequence number range and the id of
 * its parent shard. The fields are set by the constructor or the setters without checks, and all
 * three take part in equals and hashCode.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

public class Shard implements Serializable {


    private String shardId;

    private SequenceNumberRange sequenceNumberRange;

    
    /**
     * A plain string with no link to another Shard object; a null value is stored and compared
     * like any other.
     */
    private String parentShardId;

    public Shard() {
    }

    public Shard(String shardId, SequenceNumberRange sequenceNumberRange, String parentShardId) {
        this.shardId = shardId;
        this.sequenceNumberRange = sequenceNumberRange;
        this.parentShardId = parentShardId;
    }

    public String getShardId() {
        return this.shardId;
    }

    public SequenceNumberRange getSequenceNumberRange() {
        return this.sequenceNumberRange;
    }

    public String getParentShardId() {
        return this.parentShardId;
    }

    public void setShardId(String shardId) {
        this.shardId = shardId;
    }

    public void setSequenceNumberRange(SequenceNumberRange sequenceNumberRange) {
        this.sequenceNumberRange = sequenceNumberRange;
    }

    public void setParentShardId(String parentShardId) {
        this.parentShardId = parentShardId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Shard shard = (Shard) o;
        // All three fields must match, and Objects.equals lets nulls on both sides count as equal.
        // The range's own equals decides that field.
        return Objects.equals(shardId, shard.shardId) && Objects.equals(sequenceNumberRange, shard.sequenceNumberRange) && Objects.equals(parentShardId, shard.parentShardId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shardId, sequenceNumberRange, parentShardId);
    }
}
