/*
 * Exposes a Mule operation that deletes a Bulk API v2 ingest job by id. It logs the id at debug
 * level and returns the bulk service's Result, whose output is a String labelled text/plain and
 * whose attributes are a string map.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v2;

import java.util.Map;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteJobBulkApiV2Operation {

  private static final Logger logger = LoggerFactory.getLogger(DeleteJobBulkApiV2Operation.class);

  /**
   * Only the job id and the read-timeout group are taken; the timeout group overrides the
   * configured value when it is defined.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType("text/plain")
  public Result<String, Map<String, String>> deleteJobBulkApiV2(@Connection SalesforceConnection connection,
                                                                @DisplayName("Job id") String id,
                                                                @ParameterGroup(
                                                                    name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    if (logger.isDebugEnabled()) {
      logger.debug("Delete Job Bulk V2 operation was called with the following id: {}", id);
    }
    // The Result from deleteJob is returned as is, with no check on its content.
    return connection.getBulkService().deleteJob(id, readTimeout);
  }
}
