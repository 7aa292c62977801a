/*
 * Exposes DynamoDB query and scan as Mule operations. query and scan each run once through the
 * execution builder: they name a QueryService method and the wrap converter, then bind the shared
 * QueryParameters group followed by their own options, in order. paginatedQuery makes no call
 * itself. It hands the same kind of inputs, plus the config and a StreamingHelper, to
 * QueryPagingProviderBuilder, and the provider it builds fetches pages using a connection the
 * runtime supplies for each page.
 */
package org.mule.extension.dynamodb.internal.operation;

import java.util.List;
import java.util.Map;

import org.mule.extension.dynamodb.api.attributes.RequestIDAttribute;
import org.mule.extension.dynamodb.api.model.AttributeValue;
import org.mule.extension.dynamodb.api.model.Condition;
import org.mule.extension.dynamodb.api.model.QueryResult;
import org.mule.extension.dynamodb.api.model.ScanResult;
import org.mule.extension.dynamodb.api.model.Select;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.extension.dynamodb.internal.error.provider.DynamoDBErrorTypeProvider;
import org.mule.extension.dynamodb.internal.operation.paging.QueryPagingProviderBuilder;
import org.mule.extension.dynamodb.internal.operation.param.QueryParameters;
import org.mule.extension.dynamodb.internal.service.QueryService;
import org.mule.extension.dynamodb.internal.service.QueryServiceImpl;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;

/**
 * Declares DynamoDBErrorTypeProvider's error types for query, paginatedQuery and scan.
 */
@Throws(DynamoDBErrorTypeProvider.class)
public class QueryOperations extends DynamoDBOperations<QueryService> {

  public QueryOperations() {
    // QueryServiceImpl::new matches the BiFunction from configuration and connection to service
    // that the base class constructor takes, so query and scan run on a QueryServiceImpl.
    super(QueryServiceImpl::new);
  }

  /**
   * Five arguments bind to QueryService::query in this order: the parameter group as one object,
   * keyConditionExpression, keyConditions, scanIndexForward and select. An omitted
   * keyConditionExpression, keyConditions or select arrives as null.
   */
  public Result<QueryResult, RequestIDAttribute> query(@Config DynamoDBConfiguration config,
                                                       @Connection DynamoDBConnection connection,
                                                       @ParameterGroup(name = "Query Parameters") QueryParameters queryParameters,
                                                       @Optional String keyConditionExpression,
                                                       @Summary("The condition that specifies the key values for items.") @Optional Map<String, Condition> keyConditions,
                                                       @Summary("Specifies the order for index traversal.") @Optional(defaultValue = "true") boolean scanIndexForward,
                                                       @Optional Select select) {
    // scanIndexForward defaults to true when left out, giving ascending order. DynamoDB treats false as
    // descending order by sort key. keyConditionExpression and keyConditions are both forwarded,
    // and neither is required here.
    return newExecutionBuilder(config, connection)
        .execute(QueryService::query,
                 DynamoDBModelFactory::wrap)
        .withParam(queryParameters)
        .withParam(keyConditionExpression)
        .withParam(keyConditions)
        .withParam(scanIndexForward)
        .withParam(select);
  }

  /**
   * There is no connection parameter because a PagingProvider receives the connection from the
   * runtime for each page it fetches. Each page holds a list of items, and each item is a map from
   * attribute name to AttributeValue.
   */
  public PagingProvider<DynamoDBConnection, Result<List<Map<String, AttributeValue>>, RequestIDAttribute>> paginatedQuery(@Config DynamoDBConfiguration config,
                                                                                                                          @ParameterGroup(name = "Query Parameters") QueryParameters queryParameters,
                                                                                                                          @Optional String keyConditionExpression,
                                                                                                                          @Summary("The condition that specifies the key values for items.") @Optional Map<String, Condition> keyConditions,
                                                                                                                          @Summary("Specifies the order for index traversal.") @Optional(defaultValue = "true") boolean scanIndexForward,
                                                                                                                          @Optional Select select,
                                                                                                                          StreamingHelper streamingHelper) {
    // The builder receives the same options as query, with the same scanIndexForward default of
    // true, plus the config and the streaming helper that query does not need.
    return new QueryPagingProviderBuilder()
        .withConfig(config)
        .withQueryParameters(queryParameters)
        .withKeyConditionExpression(keyConditionExpression)
        .withKeyConditions(keyConditions)
        .withScanIndexForward(scanIndexForward)
        .withSelect(select)
        .withStreamingHelper(streamingHelper)
        .build();
  }

  /**
   * segment and totalSegments are boxed Integers, so an omitted value reaches QueryService::scan
   * as null rather than 0. Under the DynamoDB parallel scan rules the two are given together, and
   * segment runs from 0 to totalSegments minus 1. For example, with totalSegments 4, four workers
   * scan segments 0, 1, 2 and 3. The values are passed on as given.
   */
  public Result<ScanResult, RequestIDAttribute> scan(@Config DynamoDBConfiguration config,
                                                     @Connection DynamoDBConnection connection,
                                                     @ParameterGroup(name = "Query Parameters") QueryParameters queryParameters,
                                                     @Summary("Segment identifies an individual segment to be scanned by an application worker.") @Optional Integer segment,
                                                     @Optional Select select,
                                                     @Summary("TotalSegments represents the total number of segments") @Optional Integer totalSegments) {
    // The binding order is queryParameters, segment, select, totalSegments, so select sits between
    // the two segment values in the service method's parameter list.
    return newExecutionBuilder(config, connection)
        .execute(QueryService::scan,
                 DynamoDBModelFactory::wrap)
        .withParam(queryParameters)
        .withParam(segment)
        .withParam(select)
        .withParam(totalSegments);
  }

}
