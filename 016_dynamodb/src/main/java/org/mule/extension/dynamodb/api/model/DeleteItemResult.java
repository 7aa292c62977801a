/*
 * Mutable serializable bean that holds a write's returned attributes, consumed capacity and item
 * collection metrics. Each value is set on its own through a setter and stays null until then.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Result of a single-item write: the item's attributes as they were before (ALL_OLD).
 */
public class DeleteItemResult implements Serializable {

  /**
   * Fixed at 1, so the serialized form is accepted across builds as long as the fields are
   * unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Null until setAttributes is called; the setter stores the given map itself, without a copy.
   */
  private Map<String, AttributeValue> attributes;
  private ConsumedCapacity consumedCapacity;
  private ItemCollectionMetrics itemCollectionMetrics;

  public DeleteItemResult() {}

  public Map<String, AttributeValue> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, AttributeValue> attributes) {
    this.attributes = attributes;
  }

  public ConsumedCapacity getConsumedCapacity() {
    return consumedCapacity;
  }

  public void setConsumedCapacity(ConsumedCapacity consumedCapacity) {
    this.consumedCapacity = consumedCapacity;
  }

  public ItemCollectionMetrics getItemCollectionMetrics() {
    return itemCollectionMetrics;
  }

  public void setItemCollectionMetrics(ItemCollectionMetrics itemCollectionMetrics) {
    this.itemCollectionMetrics = itemCollectionMetrics;
  }
}
