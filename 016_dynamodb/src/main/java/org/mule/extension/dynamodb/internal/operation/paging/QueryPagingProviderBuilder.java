/*
 * Collects the arguments for a query paging provider one by one through chained setters, then
 * passes them unchanged to its constructor on build. No value is checked: unset references stay
 * null and scanIndexForward stays false.
 */
package org.mule.extension.dynamodb.internal.operation.paging;

import java.util.Map;

import org.mule.extension.dynamodb.api.model.Condition;
import org.mule.extension.dynamodb.api.model.Select;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.operation.param.QueryParameters;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;

public class QueryPagingProviderBuilder {

  private DynamoDBConfiguration config;
  /**
   * Handed to the provider by reference, so every provider built from this builder shares it and
   * sees the exclusive start key each one sets.
   */
  private QueryParameters queryParameters;
  private String keyConditionExpression;
  private Map<String, Condition> keyConditions;
  private boolean scanIndexForward;
  private Select select;
  /**
   * The provider needs this to turn each query result into a cursor.
   */
  private StreamingHelper streamingHelper;

  public QueryPagingProviderBuilder withConfig(DynamoDBConfiguration config) {
    this.config = config;
    return this;
  }

  public QueryPagingProviderBuilder withQueryParameters(QueryParameters queryParams) {
    this.queryParameters = queryParams;
    return this;
  }

  public QueryPagingProviderBuilder withKeyConditionExpression(String keyConditionExpression) {
    this.keyConditionExpression = keyConditionExpression;
    return this;
  }

  public QueryPagingProviderBuilder withKeyConditions(Map<String, Condition> keyConditions) {
    this.keyConditions = keyConditions;
    return this;
  }

  public QueryPagingProviderBuilder withScanIndexForward(boolean scanIndexForward) {
    this.scanIndexForward = scanIndexForward;
    return this;
  }

  public QueryPagingProviderBuilder withSelect(Select select) {
    this.select = select;
    return this;
  }

  public QueryPagingProviderBuilder withStreamingHelper(StreamingHelper streamingHelper) {
    this.streamingHelper = streamingHelper;
    return this;
  }

  /**
   * Can be called more than once. Each call makes a new provider with its own paging position but
   * the same query parameters object.
   */
  public QueryPagingProvider build() {
    return new QueryPagingProvider(config,
                                   queryParameters,
                                   keyConditionExpression,
                                   keyConditions,
                                   scanIndexForward,
                                   select,
                                   streamingHelper);
  }
}
