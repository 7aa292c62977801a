package org.mule.extension.salesforce.internal.operation.bulk.v2;

import java.util.Map;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.operation.util.QueryJobPagingDelegate;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike the other bulk operations, this method takes no connection parameter. The returned paging
 * provider receives a ForceWSCConnection from the runtime for each page it fetches.
 */
public class GetQueryJobResultsBulkApiV2Operation {

  private static final Logger logger = LoggerFactory.getLogger(GetQueryJobResultsBulkApiV2Operation.class);

  /**
   * Retrieves the results for a query operation using the query job ID.
   *
   * @param id              the Job ID for the query operation
   * @param maxRecordsPerPage How many records will be on each page retrieved from the API. It influences the number of API requests, as well as the memory used by the connector to handle the results.
   * @return A {@link PagingProvider} over the result records
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public PagingProvider<ForceWSCConnection, Map<String, String>> getQueryJobResultsBulkApiV2(String id,

                                                                                             @Optional(defaultValue = "2000") @Summary("How many records will be on each page retrieved from the API. It influences the number of API requests, as well as the memory used by the connector to handle the results.") Integer maxRecordsPerPage,

                                                                                             @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The guard skips the logging call when debug is off. Only the id is logged, not the page size
    // or the timeout.
    if (logger.isDebugEnabled()) {
      logger.debug("Get Query Job Results Bulk V2 operation was called with the following id: {}", id);
    }
    // This method only builds the provider; records are fetched later, one page per request. With
    // the default page size of 2000, 10,000 result records take five pages. Larger pages mean
    // fewer requests but more memory held per page.
    return new QueryJobPagingDelegate(id, maxRecordsPerPage, readTimeout);
  }

}
