/*
 * Pairs an enabled flag with a view type in a serializable bean whose equals and hashCode use
 * both.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

public class StreamSpecification implements Serializable {


    /**
     * The explicit serial version keeps serialized forms readable across rebuilds while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -64259758914439897L;

    /**
     * Primitive boolean, so it defaults to false with the no-argument constructor and can never be
     * null.
     */
    private boolean streamEnabled;


    private StreamViewType streamViewType;

    public StreamSpecification() {
    }

    public StreamSpecification(boolean streamEnabled, StreamViewType streamViewType) {
        this.streamEnabled = streamEnabled;
        this.streamViewType = streamViewType;
    }

    public boolean isStreamEnabled() {
        return this.streamEnabled;
    }

    public StreamViewType getStreamViewType() {
        return this.streamViewType;
    }

    public void setStreamEnabled(boolean streamEnabled) {
        this.streamEnabled = streamEnabled;
    }

    public void setStreamViewType(StreamViewType streamViewType) {
        this.streamViewType = streamViewType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StreamSpecification that = (StreamSpecification) o;
        return streamEnabled == that.streamEnabled && streamViewType == that.streamViewType;
    }

    @Override
    public int hashCode() {
        // The flag is not checked against the view type, so a disabled spec with a view type and
        // one without are different values under equals and hash.
        return Objects.hash(streamEnabled, streamViewType);
    }
}
