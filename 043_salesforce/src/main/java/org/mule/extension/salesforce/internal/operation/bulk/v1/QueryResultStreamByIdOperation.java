package org.mule.extension.salesforce.internal.operation.bulk.v1;

import java.io.InputStream;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Operation that reads one result of a query batch by its result id, such as one returned by the
 * result list operation. Unlike the batch-wide stream operation, it takes no content type.
 */
public class QueryResultStreamByIdOperation {

  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(QueryResultStreamByIdOperation.class);

  /**
   * Retrieves the stream of a single query result of a batch, identified by its result id.
   *
   * @param connection The open connection
   * @param batchToRetrieve The {@link BatchInfo} of the batch to retrieve.
   * @param resultId Id of the corresponding result in the result list associated with the batch
   * @param requestHeaders Headers sent with the request
   * @param readTimeout Optional overwrite of config read timeout parameters
   * @return An {@link InputStream} of data from Salesforce
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType(value = "*/*", strict = false)
  public InputStream queryResultStreamById(@Connection SalesforceConnection connection,
                                           @Content(primary = true) @DisplayName("Batch info") BatchInfo batchToRetrieve,
                                           @Content @DisplayName("Result id") String resultId,
                                           @ParameterGroup(
                                               name = "Request Headers") RequestHeaders requestHeaders,
                                           @ParameterGroup(
                                               name = "Read timeout") @Summary(
                                                   "If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // Uses the array form of quickMap, one key/value pair per row. The map is built only if the
    // logger invokes the lambda.
    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "Query Result Stream By Id",
                          () -> ConnectorLoggerImpl.quickMap(new Object[][] {{"batchInfo", batchToRetrieve},
                              {"resultId", resultId}, {"requestHeaders", requestHeaders},
                              {"readTimeout", readTimeout}}));
    // The stream from the bulk service is returned as is. This method neither reads nor closes it,
    // so whoever consumes the operation's output owns it.
    return connection.getBulkService().getQueryResultStream(batchToRetrieve, resultId,
                                                            OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
