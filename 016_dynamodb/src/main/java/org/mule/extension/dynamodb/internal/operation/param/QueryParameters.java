/*
 * Groups the connector parameters that describe one read: which table or index, which attributes,
 * how items are filtered and how many are evaluated. Only tableName is required. Every other field
 * is optional and stays null when omitted, except consistentRead, which is false. All fields are
 * exposed through getters, and exclusiveStartKey alone also has a setter, so the start key can be
 * changed after the user's values are bound.
 */
package org.mule.extension.dynamodb.internal.operation.param;

import java.util.List;
import java.util.Map;

import org.mule.extension.dynamodb.api.model.AttributeValue;
import org.mule.extension.dynamodb.api.model.Condition;
import org.mule.extension.dynamodb.api.model.ConditionalOperator;
import org.mule.extension.dynamodb.api.model.ReturnConsumedCapacity;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Table, index, filter and paging settings shared by query, paginated query and scan.
 */
public class QueryParameters {

  @Parameter
  private String tableName;

  @Parameter
  @Optional
  private List<String> attributesToGets;

  @Parameter
  @Optional
  @Summary("A logical operator to apply to the conditions of the filter.")
  private ConditionalOperator conditionalOperator;

  /**
   * A primitive, so an omitted value reads as false rather than null.
   */
  @Parameter
  @Optional
  @Summary("Determines the read consistency model")
  private boolean consistentRead;

  /**
   * Keyed by the primary key attribute names, each mapped to its value.
   */
  @Parameter
  @Optional
  @Summary("The primary key of the first item that this operation will evaluate.")
  private Map<String, AttributeValue> exclusiveStartKey;

  @Parameter
  @Optional
  @Summary("One or more substitution tokens for attribute names in an expression.")
  private Map<String, String> attributeNames;

  @Parameter
  @Optional
  @Summary("One or more values that can be substituted in an expression.")
  private Map<String, AttributeValue> attributeValues;

  @Parameter
  @Optional
  private String filterExpression;

  @Parameter
  @Optional
  private String indexName;

  /**
   * Boxed, so null tells "not given" apart from an explicit zero.
   */
  @Parameter
  @Optional
  @Summary("The maximum number of items to evaluate.")
  private Integer limit;

  @Parameter
  @Optional
  private String projectionExpression;

  @Parameter
  @Optional
  private ReturnConsumedCapacity returnConsumedCapacity;

  /**
   * Keyed by attribute name, each with its Condition. The conditions are combined by
   * conditionalOperator, as its summary describes.
   */
  @Parameter
  @Optional
  @Summary("Conditions that filter the items after they are read.")
  private Map<String, Condition> conditionFilter;

  public String getTableName() {
    return tableName;
  }

  public List<String> getAttributesToGets() {
    return attributesToGets;
  }

  public ConditionalOperator getConditionalOperator() {
    return conditionalOperator;
  }

  public boolean isConsistentRead() {
    return consistentRead;
  }

  public Map<String, AttributeValue> getExclusiveStartKey() {
    return exclusiveStartKey;
  }

  /**
   * The only setter in the class. It replaces whatever start key the user bound, so later reads of
   * getExclusiveStartKey see the new map.
   */
  public void setExclusiveStartKey(Map<String, AttributeValue> exclusiveStartKey) {
    this.exclusiveStartKey = exclusiveStartKey;
  }

  public Map<String, String> getAttributeNames() {
    return attributeNames;
  }

  public Map<String, AttributeValue> getAttributeValues() {
    return attributeValues;
  }

  public String getFilterExpression() {
    return filterExpression;
  }

  public String getIndexName() {
    return indexName;
  }

  public Integer getLimit() {
    return limit;
  }

  public String getProjectionExpression() {
    return projectionExpression;
  }

  public ReturnConsumedCapacity getReturnConsumedCapacity() {
    return returnConsumedCapacity;
  }

  public Map<String, Condition> getConditionFilter() {
    return conditionFilter;
  }
}
