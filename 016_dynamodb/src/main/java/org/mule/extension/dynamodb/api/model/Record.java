/*
 * Holds one stream event as a mutable, serializable bean. Its seven fields are filled through the
 * all-argument constructor or the setters and read back through the getters, with no checks on any
 * value. The nested StreamRecord and Identity are kept by reference, so equality reaches into
 * their own equals methods. Equality and hash code use the same seven fields, so the two stay
 * consistent.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

public class Record implements Serializable {


    private String eventID;

    /**
     * Compared with == in equals, which is exact for enum constants and treats two nulls as equal.
     */
    private OperationType eventName;


    private String eventVersion;

    
    private String eventSource;

    
    private String awsRegion;

    
    /**
     * Stored by reference, so a later change to this StreamRecord changes this event's equality
     * and hash code.
     */
    private StreamRecord dynamodb;

    
    private Identity userIdentity;

    public Record() {
    }

    /**
     * Assigns each argument as given, so nulls are accepted and any field may stay null.
     */
    public Record(String eventID, OperationType eventName, String eventVersion, String eventSource,
            String awsRegion, StreamRecord dynamodb, Identity userIdentity) {
        this.eventID = eventID;
        this.eventName = eventName;
        this.eventVersion = eventVersion;
        this.eventSource = eventSource;
        this.awsRegion = awsRegion;
        this.dynamodb = dynamodb;
        this.userIdentity = userIdentity;
    }

    public String getEventID() {
        return this.eventID;
    }

    public OperationType getEventName() {
        return this.eventName;
    }

    public String getEventVersion() {
        return this.eventVersion;
    }

    public String getEventSource() {
        return this.eventSource;
    }

    public String getAwsRegion() {
        return this.awsRegion;
    }

    public StreamRecord getDynamodb() {
        return this.dynamodb;
    }

    public Identity getUserIdentity() {
        return this.userIdentity;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public void setEventName(OperationType eventName) {
        this.eventName = eventName;
    }

    public void setEventVersion(String eventVersion) {
        this.eventVersion = eventVersion;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
    }

    public void setDynamodb(StreamRecord dynamodb) {
        this.dynamodb = dynamodb;
    }

    public void setUserIdentity(Identity userIdentity) {
        this.userIdentity = userIdentity;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain Record,
     * even with identical fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Record record = (Record) o;
        return Objects.equals(eventID, record.eventID) && eventName == record.eventName &&
                Objects.equals(eventVersion, record.eventVersion) &&
                Objects.equals(eventSource, record.eventSource) &&
                Objects.equals(awsRegion, record.awsRegion) && Objects.equals(dynamodb, record.dynamodb)
                && Objects.equals(userIdentity, record.userIdentity);
    }

    /**
     * Hashes the same fields that equals compares. Mutating any of them after a Record is placed
     * in a hashed set or map leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(eventID, eventName, eventVersion, eventSource, awsRegion, dynamodb, userIdentity);
    }
}
