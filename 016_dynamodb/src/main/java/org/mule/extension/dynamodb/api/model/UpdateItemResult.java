/*
 * Holds the same three fields as the put result, but they are set once through the all-argument
 * constructor and exposed only through getters. After construction, no method here reassigns them.
 * The no-argument constructor leaves all three null.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Result of an item update: the attributes asked for with returnValues.
 */
public class UpdateItemResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private Map<String, AttributeValue> attributes;
  private ConsumedCapacity consumedCapacity;
  private ItemCollectionMetrics itemCollectionMetrics;

  public UpdateItemResult() {}

  /**
   * Stores the three references as given, without copying the map; any of them may be null.
   */
  public UpdateItemResult(Map<String, AttributeValue> attributes, ConsumedCapacity consumedCapacity,
                          ItemCollectionMetrics itemCollectionMetrics) {
    this.attributes = attributes;
    this.consumedCapacity = consumedCapacity;
    this.itemCollectionMetrics = itemCollectionMetrics;
  }

  public Map<String, AttributeValue> getAttributes() {
    return attributes;
  }

  public ConsumedCapacity getConsumedCapacity() {
    return consumedCapacity;
  }

  public ItemCollectionMetrics getItemCollectionMetrics() {
    return itemCollectionMetrics;
  }
}
