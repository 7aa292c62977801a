/*
 * Exposes a Mule operation that adds a query batch to an existing Bulk API v1 job. A JobInfo
 * identifies the job and the query string is the primary content. Request headers are converted by
 * OperationUtil.prepareHeaders, then all of it goes, with the read-timeout group, to the
 * connection's bulk service, which returns the new batch's BatchInfo.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v1;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateBatchForQueryOperation {

  private static final Logger logger = LoggerFactory.getLogger(CreateBatchForQueryOperation.class);

  /**
   * Because batchQuery is primary content, it defaults to the payload, while the JobInfo has to be
   * set explicitly.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatchForQuery(@Connection SalesforceConnection connection,
                                       @DisplayName("Job info") JobInfo jobInfoBatchForQuery,
                                       @Content(primary = true) @DisplayName("Query") String batchQuery,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders,
                                       @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The full query text is written to the debug log along with the job info and headers.
    if (logger.isDebugEnabled()) {
      logger.debug("Create Batch for Query operation was called with the following job info: {}; batch query: {}; request headers: {}",
                   jobInfoBatchForQuery, batchQuery, requestHeaders);
    }
    // The raw RequestHeaders group is converted first, so the service gets the prepared form.
    return connection.getBulkService()
        .createBatchForQuery(jobInfoBatchForQuery, batchQuery, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
