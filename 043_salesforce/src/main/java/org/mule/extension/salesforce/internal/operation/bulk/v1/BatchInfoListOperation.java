/*
 * Exposes a Mule operation that lists the batches of a Bulk API v1 job. It passes the job id, an
 * optional content type and the read-timeout group to the connection's bulk service, then returns
 * that service's list of BatchInfo.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v1;

import java.util.List;

import org.mule.extension.salesforce.api.bulk.BatchContentType;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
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

public class BatchInfoListOperation {

  private static final Logger logger = LoggerFactory.getLogger(BatchInfoListOperation.class);

  /**
   * contentType is Optional with no default value, so it reaches the service as null when the user
   * omits it. Failures surface as the types in BulkOperationErrorTypeProvider.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public List<BatchInfo> batchInfoList(@Connection SalesforceConnection connection, String jobId,
                                       @Optional @DisplayName("Content type") BatchContentType contentType,
                                       @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      logger.debug("Batch Info List operation was called with the following job id: {}, content type: {}", jobId, contentType);
    }
    // The list is returned exactly as the service builds it; nothing here filters, sorts or copies
    // it.
    return connection.getBulkService().batchInfoList(jobId, contentType, readTimeout);
  }

}
