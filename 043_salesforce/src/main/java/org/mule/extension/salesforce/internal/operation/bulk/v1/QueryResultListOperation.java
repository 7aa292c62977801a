package org.mule.extension.salesforce.internal.operation.bulk.v1;

import java.util.List;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.metadata.QueryResultListMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Operation that lists the result IDs of a query batch. Each ID can then be read on its own with
 * the query-result-stream-by-id operation.
 */
public class QueryResultListOperation {

  /**
   * Static, so all invocations share this class's logger.
   */
  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(QueryResultListOperation.class);

  /**
   * Get a list of result IDs for a batch.
   * 
   * @param connection The open connection
   * @param batchToRetrieve The {@link BatchInfo} of the batch to retrieve.
   * @param contentType Optional {@link ContentType} of the response (XML/JSON/CSV)
   * @param requestHeaders Headers sent with the request
   * @param readTimeout Optional overwrite of config read timeout parameters
   * @return A {@link List} of the {@link String} result IDs for the specified batch
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType(value = "*/*", strict = false)
  @OutputResolver(output = QueryResultListMetadataResolver.class)
  public List<String> queryResultList(@Connection SalesforceConnection connection,
                                      @Content(primary = true) @DisplayName("Batch info") BatchInfo batchToRetrieve,
                                      @Optional @DisplayName("Content type") ContentType contentType,
                                      @ParameterGroup(
                                          name = "Request Headers") RequestHeaders requestHeaders,
                                      @ParameterGroup(
                                          name = "Read timeout") @Summary(
                                              "If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The map is built inside a lambda, so that code runs only if the logger calls it. contentType
    // is not among the logged values.
    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "Query Result Stream Operation",
                          () -> ConnectorLoggerImpl.quickMap("batchToRetrieve", batchToRetrieve, "requestHeaders", requestHeaders,
                                                             "readTimeout", readTimeout));
    // contentType is optional, so it may be null, and is passed on as given. Headers go through
    // OperationUtil.prepareHeaders first. readTimeout, when set, overrides the configured read
    // timeout.
    return connection.getBulkService()
        .getQueryResultList(batchToRetrieve, contentType, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
