/*
 * Streams the results of a DynamoDB query page by page. Each page holds a single Result whose
 * output is that response's list of items, made into a cursor through the streaming helper. The
 * provider remembers the last response, and before each further query it copies that response's
 * last evaluated key into the shared query parameters as the exclusive start key. A new query
 * service is built on every page from the configuration and the connection in use, and the same
 * connection is requested for every page.
 */
package org.mule.extension.dynamodb.internal.operation.paging;

import com.amazonaws.services.dynamodbv2.model.QueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.mule.extension.dynamodb.api.attributes.RequestIDAttribute;
import org.mule.extension.dynamodb.api.model.AttributeValue;
import org.mule.extension.dynamodb.api.model.Condition;
import org.mule.extension.dynamodb.api.model.Select;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.extension.dynamodb.internal.operation.param.QueryParameters;
import org.mule.extension.dynamodb.internal.service.QueryService;
import org.mule.extension.dynamodb.internal.service.QueryServiceImpl;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;
import org.mule.extension.dynamodb.internal.util.MapUtils;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryPagingProvider implements PagingProvider<DynamoDBConnection, Result<List<Map<String, AttributeValue>>, RequestIDAttribute>> {

  private final static Logger LOGGER = LoggerFactory.getLogger(QueryPagingProvider.class);

  private final DynamoDBConfiguration config;
  private final QueryParameters queryParameters;
  private final String keyConditionExpression;
  private final Map<String, Condition> keyConditions;
  private final boolean scanIndexForward;
  private final Select select;
  private final StreamingHelper streamingHelper;

  /**
   * Null until the first query; after that it holds the latest response, whose last evaluated key
   * decides whether another page exists.
   */
  private QueryResult queryResult;

  /**
   * Protected, so it is built through the builder in this package. The query parameters object is
   * kept by reference and changed as the pages advance.
   */
  protected QueryPagingProvider(DynamoDBConfiguration config,
                                QueryParameters queryParameters,
                                String keyConditionExpression,
                                Map<String, Condition> keyConditions,
                                boolean scanIndexForward,
                                Select select,
                                StreamingHelper streamingHelper) {
    this.config = config;
    this.queryParameters = queryParameters;
    this.streamingHelper = streamingHelper;
    this.keyConditionExpression = keyConditionExpression;
    this.keyConditions = keyConditions;
    this.scanIndexForward = scanIndexForward;
    this.select = select;
  }

  @Override
  public List<Result<List<Map<String, AttributeValue>>, RequestIDAttribute>> getPage(DynamoDBConnection connection) {
    QueryService service = new QueryServiceImpl(config, connection);
    List<Result<List<Map<String, AttributeValue>>, RequestIDAttribute>> page = new ArrayList<>();

    // A previous response with no last evaluated key means the query is exhausted, and the empty
    // page ends the paging. On the very first call queryResult is null, so the code falls through
    // to the query below with the parameters as given.
    if (!Objects.isNull(queryResult) && Objects.isNull(queryResult.getLastEvaluatedKey())) {
      LOGGER.debug("No more results found. Finishing the pagination...");
      return page;
    } else {
      if (!Objects.isNull(queryResult) && !Objects.isNull(queryResult.getLastEvaluatedKey())) {
        Map<String, AttributeValue> lastEvaluatedKey =
            DynamoDBModelFactory.wrapStringAttributeValueMap(queryResult.getLastEvaluatedKey());
        LOGGER.info("Retrieving more results from Last Evaluated Key: {}", MapUtils.toString(lastEvaluatedKey));

        // Changes the caller's parameters, so the next query resumes after the last key read.
        queryParameters.setExclusiveStartKey(lastEvaluatedKey);
      }

      queryResult = service.query(queryParameters, keyConditionExpression, keyConditions, scanIndexForward, select);
      // The raw cast lets the streaming helper's return value be added to the typed page list.
      page.add((Result) streamingHelper.resolveCursorProvider(DynamoDBModelFactory.wrapPaginatedResult(queryResult)));
      return page;
    }
  }

  @Override
  public Optional<Integer> getTotalResults(DynamoDBConnection dynamoDBStreamsConnection) {
    return Optional.empty();
  }

  @Override
  public void close(DynamoDBConnection dynamoDBStreamsConnection) throws MuleException {

  }

  @Override
  public boolean useStickyConnections() {
    // Keeps one connection for all the pages of this query.
    return true;
  }

}
