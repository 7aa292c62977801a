/*
 * Exposes a Mule operation that fetches the current state of one Bulk API v1 batch. The batch to
 * look up arrives as a BatchInfo in the primary content. That BatchInfo, an optional content type
 * and the read-timeout group go to the connection's bulk service, which returns a fresh BatchInfo.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v1;

import org.mule.extension.salesforce.api.bulk.BatchContentType;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchInfoOperation {

  private static final Logger logger = LoggerFactory.getLogger(BatchInfoOperation.class);

  /**
   * As primary content, batchToRetrieve defaults to the message payload, so a BatchInfo produced
   * by an earlier batch operation can be fed straight in. contentType is null when omitted.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo batchInfo(@Connection SalesforceConnection connection,
                             @Content(primary = true) @DisplayName("Batch info") BatchInfo batchToRetrieve,
                             @Optional @DisplayName("Content type") BatchContentType contentType,
                             @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      logger.debug("Batch Info operation was called with the following batch to retrieve: {}; content type: {}", batchToRetrieve,
                   contentType);
    }
    // This method does not choose which fields of batchToRetrieve identify the batch; the bulk
    // service reads them.
    return connection.getBulkService().batchInfo(batchToRetrieve, contentType, readTimeout);
  }
}
