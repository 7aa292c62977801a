package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * DTO equivalent in Mule of the {@link software.amazon.awssdk.services.dynamodb.model.ItemCollectionMetrics} AWS DyanmoDB DTO.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB DTO since it may include valuable for understanding this one.
 *
 */
public class ItemCollectionMetrics implements Serializable {

  /**
   * Map equality ignores entry order, so two keys built in different orders compare equal when
   * their entries match.
   */
  private Map<String, AttributeValue> itemCollectionKey;
  /**
   * List equality is ordered and uses Double.equals: 0.0 and -0.0 differ, while NaN equals NaN.
   */
  private List<Double> sizeEstimateRangeGB;

  public ItemCollectionMetrics() {}

  /**
   * @param itemCollectionKey the item collection key
   * @param sizeEstimateRangeGB the estimated size range of the item collection
   */
  public ItemCollectionMetrics(Map<String, AttributeValue> itemCollectionKey, List<Double> sizeEstimateRangeGB) {
    this.itemCollectionKey = itemCollectionKey;
    // Both collections are kept by reference, not copied.
    this.sizeEstimateRangeGB = sizeEstimateRangeGB;
  }

  /**
   * @return the item collection key
   */
  public Map<String, AttributeValue> getItemCollectionKey() {
    return itemCollectionKey;
  }

  /**
   * @return the estimated size range of the item collection
   */
  public List<Double> getSizeEstimateRangeGB() {
    return sizeEstimateRangeGB;
  }

  /**
   * @param itemCollectionKey the item collection key
   */
  public void setItemCollectionKey(Map<String, AttributeValue> itemCollectionKey) {
    this.itemCollectionKey = itemCollectionKey;
  }

  /**
   * @param sizeEstimateRangeGB the estimated size range of the item collection
   */
  public void setSizeEstimateRangeGB(List<Double> sizeEstimateRangeGB) {
    this.sizeEstimateRangeGB = sizeEstimateRangeGB;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ItemCollectionMetrics that = (ItemCollectionMetrics) o;
    return Objects.equals(itemCollectionKey, that.itemCollectionKey) &&
        Objects.equals(sizeEstimateRangeGB, that.sizeEstimateRangeGB);
  }

  @Override
  public int hashCode() {
    return Objects.hash(itemCollectionKey, sizeEstimateRangeGB);
  }

}
