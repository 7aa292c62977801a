package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * DTO equivalent in Mule of the {@link software.amazon.awssdk.services.dynamodb.model.QueryResponse} AWS DyanmoDB DTO.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB DTO since it may include valuable for understanding this one.
 *
 */
public class QueryResult implements Serializable {

  /**
   * Fixed so that instances serialized earlier still deserialize. Changing it breaks reading them
   * back.
   */
  private static final long serialVersionUID = 3545568864954594610L;

  /**
   * Stored as given. List order matters to equals, while the entry order within each item map does
   * not.
   */
  private List<Map<String, AttributeValue>> items;
  /**
   * Integer, so null is distinct from 0. A result with count 0 does not equal one whose count is
   * null.
   */
  private Integer count;
  private Integer scannedCount;
  /**
   * null and an empty map differ for equals: Objects.equals(null, emptyMap) is false.
   */
  private Map<String, AttributeValue> lastEvaluatedKey;
  private ConsumedCapacity consumedCapacity;

  public QueryResult() {}

  /**
   * @param items                the items
   * @param count                the count
   * @param scannedCount         the scanned count
   * @param lastEvaluatedKey     the primary key of the item where the operation stopped (inclusive)
   * @param consumedCapacity     the consumed capacity
   */
  public QueryResult(List<Map<String, AttributeValue>> items, Integer count, Integer scannedCount,
                     Map<String, AttributeValue> lastEvaluatedKey,
                     ConsumedCapacity consumedCapacity) {
    this.items = items;
    this.count = count;
    this.scannedCount = scannedCount;
    this.lastEvaluatedKey = lastEvaluatedKey;
    this.consumedCapacity = consumedCapacity;
  }

  /**
   * @return the items
   */
  public List<Map<String, AttributeValue>> getItems() {
    return items;
  }

  /**
   * @return the count
   */
  public Integer getCount() {
    return count;
  }

  /**
   * @return the scanned count
   */
  public Integer getScannedCount() {
    return scannedCount;
  }

  /**
   * @return the primary key of the item where the operation stopped (inclusive)
   */
  public Map<String, AttributeValue> getLastEvaluatedKey() {
    return lastEvaluatedKey;
  }

  /**
   * @return the consumed capacity
   */
  public ConsumedCapacity getConsumedCapacity() {
    return consumedCapacity;
  }

  /**
   * @param items the items
   */
  public void setItems(List<Map<String, AttributeValue>> items) {
    this.items = items;
  }

  /**
   * @param count the count
   */
  public void setCount(Integer count) {
    this.count = count;
  }

  /**
   * @param scannedCount the scanned count
   */
  public void setScannedCount(Integer scannedCount) {
    this.scannedCount = scannedCount;
  }

  /**
   * @param lastEvaluatedKey the primary key of the item where the operation stopped (inclusive)
   */
  public void setLastEvaluatedKey(Map<String, AttributeValue> lastEvaluatedKey) {
    this.lastEvaluatedKey = lastEvaluatedKey;
  }

  /**
   * @param consumedCapacity the consumed capacity
   */
  public void setConsumedCapacity(ConsumedCapacity consumedCapacity) {
    this.consumedCapacity = consumedCapacity;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueryResult that = (QueryResult) o;
    // Every field takes part in equality, including consumedCapacity. Results with the same items
    // but different capacity are not equal.
    return Objects.equals(items, that.items) &&
        Objects.equals(count, that.count) &&
        Objects.equals(scannedCount, that.scannedCount) &&
        Objects.equals(lastEvaluatedKey, that.lastEvaluatedKey) &&
        Objects.equals(consumedCapacity, that.consumedCapacity);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares. Keep the two in step when fields change.
    return Objects.hash(items, count, scannedCount, lastEvaluatedKey, consumedCapacity);
  }

}
