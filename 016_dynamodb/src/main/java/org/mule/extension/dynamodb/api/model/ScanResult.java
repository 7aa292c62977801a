/*
 * Carries the outcome of a scan as a serializable bean: the returned items, two counts, a key map
 * and a capacity object. These are filled by the constructor or the setters and read back by the
 * getters without any checks. Equality and hash code cover all five fields.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ScanResult implements Serializable {

    /**
     * The fixed serial version keeps serialized forms readable across rebuilds while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1381261059709158975L;

    
    /**
     * Each item is a map from attribute name to AttributeValue. The list is kept by reference, not
     * copied.
     */
    private List<Map<String, AttributeValue>> items;

    
    /**
     * Boxed Integer, so an unset count stays null instead of zero; equals treats two nulls as
     * equal.
     */
    private Integer count;

    
    private Integer scannedCount;

    
    /**
     * Null and an empty map are different values here, and equals tells them apart.
     */
    private Map<String, AttributeValue> lastEvaluatedKey;

    
    private ConsumedCapacity consumedCapacity;

    public ScanResult() {
    }

    public ScanResult(List<Map<String, AttributeValue>> items, Integer count, Integer scannedCount,
            Map<String, AttributeValue> lastEvaluatedKey, ConsumedCapacity consumedCapacity) {
        this.items = items;
        this.count = count;
        this.scannedCount = scannedCount;
        this.lastEvaluatedKey = lastEvaluatedKey;
        this.consumedCapacity = consumedCapacity;
    }

    public List<Map<String, AttributeValue>> getItems() {
        return this.items;
    }

    public Integer getCount() {
        return this.count;
    }

    public Integer getScannedCount() {
        return this.scannedCount;
    }

    public Map<String, AttributeValue> getLastEvaluatedKey() {
        return this.lastEvaluatedKey;
    }

    public ConsumedCapacity getConsumedCapacity() {
        return this.consumedCapacity;
    }

    public void setItems(List<Map<String, AttributeValue>> items) {
        this.items = items;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setScannedCount(Integer scannedCount) {
        this.scannedCount = scannedCount;
    }

    public void setLastEvaluatedKey(Map<String, AttributeValue> lastEvaluatedKey) {
        this.lastEvaluatedKey = lastEvaluatedKey;
    }

    public void setConsumedCapacity(ConsumedCapacity consumedCapacity) {
        this.consumedCapacity = consumedCapacity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScanResult that = (ScanResult) o;
        // List.equals compares the items element by element, so item order counts and each
        // AttributeValue is compared with its own equals.
        return Objects.equals(items, that.items) && Objects.equals(count, that.count) &&
                Objects.equals(scannedCount, that.scannedCount) &&
                Objects.equals(lastEvaluatedKey, that.lastEvaluatedKey) &&
                Objects.equals(consumedCapacity, that.consumedCapacity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, count, scannedCount, lastEvaluatedKey, consumedCapacity);
    }
}
