package org.mule.extension.salesforce.internal.operation.bulk.v2;

import java.util.Map;

import org.mule.extension.salesforce.api.bulk.QueryJobInfo;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public method here is exposed as a connector operation, and its errors are reported under
 * the types from BulkOperationErrorTypeProvider.
 */
public class GetQueryJobInfoBulkApiV2Operation {

  private static final Logger logger = LoggerFactory.getLogger(GetQueryJobInfoBulkApiV2Operation.class);

  /**
   * Retrieves the information for a query operation using the job ID.
   *
   * @param connection the connection
   * @param id         the Job ID for the query operation
   * @return A {@link Result} with the {@link QueryJobInfo} of the job
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public Result<QueryJobInfo, Map<String, String>> getQueryJobInfoBulkApiV2(@Connection SalesforceConnection connection, String id,
                                                                            @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The guard skips the logging call when debug is off. The id is logged exactly as received.
    if (logger.isDebugEnabled()) {
      logger.debug("Get Query Job Info Bulk V2 operation was called with the following id: {}", id);
    }
    // The id is not checked here, so a null or empty id reaches the bulk service as is. The read
    // timeout group is forwarded unchanged.
    return connection.getBulkService().getQueryJobInfo(id, readTimeout);
  }

}
