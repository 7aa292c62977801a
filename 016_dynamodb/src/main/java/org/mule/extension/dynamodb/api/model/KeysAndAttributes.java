package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * DTO equivalent in Mule of the {@link software.amazon.awssdk.services.dynamodb.model.KeysAndAttributes} AWS DyanmoDB DTO.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB DTO since it may include valuable for understanding this one.
 *
 */
public class KeysAndAttributes implements Serializable {

  /**
   * Stored as given. For equals, the order of the list matters, but the order of entries inside
   * each map does not.
   */
  private List<Map<String, AttributeValue>> keys;
  private List<String> attributesToGet;
  /**
   * Primitive, so an unset value reads as false, never null.
   */
  private boolean consistentRead;
  /**
   * Held separately from attributesToGet. Nothing here rejects setting both.
   */
  private String projectionExpression;
  /**
   * Compared as a map, so entry order does not affect equality.
   */
  private Map<String, String> expressionAttributeNames;

  public KeysAndAttributes() {}

  /**
   * @param keys            the keys
   * @param attributesToGet the attributes to get
   * @param consistentRead  the consistent read
   * @param projectionExpression the projection expression
   * @param expressionAttributeNames the expression attribute names
   */
  public KeysAndAttributes(List<Map<String, AttributeValue>> keys, List<String> attributesToGet, boolean consistentRead,
                           String projectionExpression, Map<String, String> expressionAttributeNames) {
    this.keys = keys;
    this.attributesToGet = attributesToGet;
    this.consistentRead = consistentRead;
    this.projectionExpression = projectionExpression;
    this.expressionAttributeNames = expressionAttributeNames;
  }

  /**
   * @return the keys
   */
  public List<Map<String, AttributeValue>> getKeys() {
    return keys;
  }

  /**
   * @return the attributes to get
   */
  public List<String> getAttributesToGet() {
    return attributesToGet;
  }

  /**
   * @return is it a consistent read?
   */
  public boolean isConsistentRead() {
    return consistentRead;
  }

  /**
   * @return the projection expression
   */
  public String getProjectionExpression() {
    return projectionExpression;
  }

  /**
   * @return the expression attribute names
   */
  public Map<String, String> getExpressionAttributeNames() {
    return expressionAttributeNames;
  }

  /**
   * @param keys the keys
   */
  public void setKeys(List<Map<String, AttributeValue>> keys) {
    this.keys = keys;
  }

  /**
   * @param attributesToGet the attributes to get
   */
  public void setAttributesToGet(List<String> attributesToGet) {
    this.attributesToGet = attributesToGet;
  }

  /**
   * @param consistentRead the consistent read
   */
  public void setConsistentRead(boolean consistentRead) {
    this.consistentRead = consistentRead;
  }

  /**
   * @param projectionExpression the projection expression
   */
  public void setProjectionExpression(String projectionExpression) {
    this.projectionExpression = projectionExpression;
  }

  /**
   * @param expressionAttributeNames the expression attribute names
   */
  public void setExpressionAttributeNames(Map<String, String> expressionAttributeNames) {
    this.expressionAttributeNames = expressionAttributeNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    KeysAndAttributes that = (KeysAndAttributes) o;
    // The primitive flag is checked first with ==. The rest use null-safe Objects.equals.
    return consistentRead == that.consistentRead &&
        Objects.equals(keys, that.keys) &&
        Objects.equals(attributesToGet, that.attributesToGet) &&
        Objects.equals(projectionExpression, that.projectionExpression) &&
        Objects.equals(expressionAttributeNames, that.expressionAttributeNames);
  }

  @Override
  public int hashCode() {
    return Objects.hash(keys, attributesToGet, consistentRead, projectionExpression, expressionAttributeNames);
  }
}
