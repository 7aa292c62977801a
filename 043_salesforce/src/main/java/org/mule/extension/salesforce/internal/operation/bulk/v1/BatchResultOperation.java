/*
 * Exposes a Mule operation that reads the results of a Bulk API v1 batch as a BulkOperationResult
 * of Result items. The batch comes from a BatchInfo in the primary content and is sent, with an
 * optional content type and the read-timeout group, to the connection's bulk service.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v1;

import org.mule.extension.salesforce.api.bulk.BatchContentType;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchResultOperation {

  private static final Logger logger = LoggerFactory.getLogger(BatchResultOperation.class);

  /**
   * batchToRetrieve defaults to the payload, so the BatchInfo returned by a create-batch operation
   * can be chained directly. Unlike BatchResultStreamOperation, this variant returns typed Result
   * items rather than a raw stream, and it takes a content type instead of request headers.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BulkOperationResult<Result> batchResult(@Connection SalesforceConnection connection,
                                                 @Content(primary = true) BatchInfo batchToRetrieve,
                                                 @Optional @DisplayName("Content type") BatchContentType contentType,
                                                 @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      logger.debug("Batch Result operation was called with the following batch to retrieve: {}; content type: {}", batchToRetrieve,
                   contentType);
    }
    // contentType is null when left out, and the service decides how to handle that.
    return connection.getBulkService().batchResult(batchToRetrieve, contentType, readTimeout);
  }
}
