/*
 * Exposes a Mule operation that fetches the state of an existing Bulk API v1 job by id, logging
 * the id at debug level and returning whatever JobInfo the connection's bulk service produces.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v1;

import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobInfoOperation {

  private static final Logger logger = LoggerFactory.getLogger(JobInfoOperation.class);

  /**
   * contentType is optional, so a null reaches the bulk service when the user leaves it unset. The
   * read-timeout group overrides the configured timeout when it is defined.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo jobInfo(@Connection SalesforceConnection connection,
                         @DisplayName("Job id") String jobId,
                         @Optional @DisplayName("Content type") ContentType contentType,
                         @ParameterGroup(
                             name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    if (logger.isDebugEnabled()) {
      logger.debug("Job Info operation was called with the following id: {}", jobId);
    }
    // Unlike the v1 create-job and query-result operations, no request headers are taken or
    // prepared for this call.
    return connection.getBulkService().jobInfo(jobId, contentType, readTimeout);
  }
}
