/*
 * Exposes a Mule operation that aborts a Bulk API v2 ingest job by id. It logs the id at debug
 * level and returns the bulk service's Result, which carries the job's BulkJobState as output and
 * a string map as attributes.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v2;

import java.util.Map;

import org.mule.extension.salesforce.api.bulk.BulkJobState;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aborts a bulk v2 job.
 */
public class AbortJobBulkApiV2Operation {

  private static final Logger logger = LoggerFactory.getLogger(AbortJobBulkApiV2Operation.class);

  /**
   * The job id is the only required input and no request headers are sent. The read-timeout group
   * replaces the configured timeout when defined.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public Result<BulkJobState, Map<String, String>> abortJobBulkApiV2(@Connection SalesforceConnection connection,
                                                                     @DisplayName("Job id") String id,
                                                                     @ParameterGroup(
                                                                         name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    if (logger.isDebugEnabled()) {
      logger.debug("Abort Job Bulk V2 operation was called with the following id: {}", id);
    }
    // abortJobV2 serves ingest jobs; query jobs are aborted through abortQueryJob in a separate
    // operation.
    return connection.getBulkService().abortJobV2(id, readTimeout);
  }

}
