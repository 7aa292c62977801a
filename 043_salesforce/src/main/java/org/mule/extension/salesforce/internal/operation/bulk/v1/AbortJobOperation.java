/*
 * Exposes a Mule operation that aborts a Bulk API v1 job by its id. It logs the id at debug level,
 * delegates to the connection's bulk service, and returns the JobInfo that service produces.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v1;

import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbortJobOperation {

  private static final Logger logger = LoggerFactory.getLogger(AbortJobOperation.class);

  /**
   * The job id is passed on unchecked, so empty or unknown ids are left to the bulk service; its
   * failures surface as the types in BulkOperationErrorTypeProvider.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo abortJob(@Connection SalesforceConnection connection, @DisplayName("Job id") String jobId,
                          @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      logger.debug("Abort Job operation was called with the following id: {}", jobId);
    }
    return connection.getBulkService().abortJob(jobId, readTimeout);
  }
}
