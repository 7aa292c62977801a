/*
 * Identifies a stream by three strings, its ARN, table name and label, in a serializable bean
 * whose equals and hashCode use all three.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

public class Stream implements Serializable {


    private String streamArn;

    
    private String tableName;

    
    private String streamLabel;

    public Stream() {
    }

    /**
     * Stores the three strings as given. None is required, so a Stream can be built with only an
     * ARN.
     */
    public Stream(String streamArn, String tableName, String streamLabel) {
        this.streamArn = streamArn;
        this.tableName = tableName;
        this.streamLabel = streamLabel;
    }

    public String getStreamArn() {
        return this.streamArn;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String getStreamLabel() {
        return this.streamLabel;
    }

    public void setStreamArn(String streamArn) {
        this.streamArn = streamArn;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setStreamLabel(String streamLabel) {
        this.streamLabel = streamLabel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Stream stream = (Stream) o;
        // Two streams are equal only when ARN, table name and label all match, so the same ARN
        // with a different label counts as a different stream.
        return Objects.equals(streamArn, stream.streamArn) && Objects.equals(tableName, stream.tableName) &&
                Objects.equals(streamLabel, stream.streamLabel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(streamArn, tableName, streamLabel);
    }
}
