/*
 * Describes the data of one stream record: an approximate creation time, the key attributes, two
 * attribute maps named new and old image, a sequence number, a size and the view type. It is a
 * serializable bean filled by the constructor or the setters with no checks, and the attribute
 * maps are held by reference. Equality and hash code cover all seven fields.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

public class StreamRecord implements Serializable {


    private LocalDateTime approximateCreationDateTime;

    
    /**
     * Maps attribute name to AttributeValue, like newImage and oldImage. Any of the three may be
     * null, and a null map is not equal to an empty one.
     */
    private Map<String, AttributeValue> keys;

    
    private Map<String, AttributeValue> newImage;

    
    private Map<String, AttributeValue> oldImage;

    
    /**
     * Held as a String and compared by String.equals, so any difference in text, including leading
     * zeros, makes two records unequal.
     */
    private String sequenceNumber;

    
    /**
     * Boxed Long, so an unknown size stays null; Objects.equals makes a null size differ from any
     * number, zero included.
     */
    private Long sizeBytes;

    
    /**
     * Compared with == in equals. Nothing in this class depends on its value: the two image maps
     * are stored whatever it is.
     */
    private StreamViewType streamViewType;

    public StreamRecord() {
    }

    public StreamRecord(LocalDateTime approximateCreationDateTime, Map<String, AttributeValue> keys,
            Map<String, AttributeValue> newImage, Map<String, AttributeValue> oldImage,
            String sequenceNumber, Long sizeBytes, StreamViewType streamViewType) {
        this.approximateCreationDateTime = approximateCreationDateTime;
        this.keys = keys;
        this.newImage = newImage;
        this.oldImage = oldImage;
        this.sequenceNumber = sequenceNumber;
        this.sizeBytes = sizeBytes;
        this.streamViewType = streamViewType;
    }

    public LocalDateTime getApproximateCreationDateTime() {
        return this.approximateCreationDateTime;
    }

    public Map<String, AttributeValue> getKeys() {
        return this.keys;
    }

    public Map<String, AttributeValue> getNewImage() {
        return this.newImage;
    }

    public Map<String, AttributeValue> getOldImage() {
        return this.oldImage;
    }

    public String getSequenceNumber() {
        return this.sequenceNumber;
    }

    public Long getSizeBytes() {
        return this.sizeBytes;
    }

    public StreamViewType getStreamViewType() {
        return this.streamViewType;
    }

    public void setApproximateCreationDateTime(LocalDateTime approximateCreationDateTime) {
        this.approximateCreationDateTime = approximateCreationDateTime;
    }

    public void setKeys(Map<String, AttributeValue> keys) {
        this.keys = keys;
    }

    public void setNewImage(Map<String, AttributeValue> newImage) {
        this.newImage = newImage;
    }

    public void setOldImage(Map<String, AttributeValue> oldImage) {
        this.oldImage = oldImage;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setSizeBytes(Long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setStreamViewType(StreamViewType streamViewType) {
        this.streamViewType = streamViewType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StreamRecord that = (StreamRecord) o;
        return Objects.equals(approximateCreationDateTime, that.approximateCreationDateTime) &&
                Objects.equals(keys, that.keys) && Objects.equals(newImage, that.newImage) &&
                Objects.equals(oldImage, that.oldImage) && Objects.equals(sequenceNumber, that.sequenceNumber) &&
                Objects.equals(sizeBytes, that.sizeBytes) &&
                streamViewType == that.streamViewType;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields as equals, so each map's contents feed the hash. Changing a
        // map while the record is a hash key alters its hash.
        return Objects.hash(approximateCreationDateTime, keys, newImage, oldImage, sequenceNumber, sizeBytes,
                streamViewType);
    }
}
