/*
 * Exposes a Mule operation that aborts a Bulk API v2 query job by id. It logs the id at debug
 * level and returns the bulk service's Result of QueryJobInfo with string-map attributes.
 */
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

public class AbortQueryJobBulkApiV2Operation {

  private static final Logger logger = LoggerFactory.getLogger(AbortQueryJobBulkApiV2Operation.class);

  /**
   * Unlike the ingest-job abort, the id parameter has no DisplayName annotation. The read-timeout
   * group overrides the configured timeout when set.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public Result<QueryJobInfo, Map<String, String>> abortQueryJobBulkApiV2(@Connection SalesforceConnection connection,
                                                                          String id,
                                                                          @ParameterGroup(
                                                                              name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    if (logger.isDebugEnabled()) {
      logger.debug("Abort Query Job Bulk V2 operation was called with the following id: {}", id);
    }
    // The Result is passed back untouched, so its output type follows the QueryJobInfo declared in
    // the signature.
    return connection.getBulkService().abortQueryJob(id, readTimeout);
  }

}
