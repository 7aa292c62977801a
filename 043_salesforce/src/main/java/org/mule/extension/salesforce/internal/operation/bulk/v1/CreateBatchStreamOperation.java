/*
 * Exposes a Mule operation that adds a batch to an existing Bulk API v1 job from a raw input
 * stream instead of a list of records. The JobInfo names the job and the stream is the primary
 * content. Request headers are converted by OperationUtil.prepareHeaders, then both go, with the
 * read-timeout group, to the connection's bulk service, which returns the new batch's BatchInfo.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v1;

import java.io.InputStream;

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

public class CreateBatchStreamOperation {

  private static final Logger logger = LoggerFactory.getLogger(CreateBatchStreamOperation.class);

  /**
   * No content type or max depth is taken here, unlike the list-based variant. The stream is
   * passed through without being read or converted in this method.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatchStream(@Connection SalesforceConnection connection,
                                     @DisplayName("Job info") JobInfo jobInfoBatchStream,
                                     @Content(primary = true) @DisplayName("Stream") InputStream stream,
                                     @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders,
                                     @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The stream is left out of the debug message, so logging never reads or consumes it.
    if (logger.isDebugEnabled()) {
      logger.debug("Create Batch Stream operation was called with the following job info: {}; request headers: {}",
                   jobInfoBatchStream, requestHeaders);
    }
    // Only the headers are transformed before the call; the job info and stream reach the service
    // as received.
    return connection.getBulkService()
        .createBatchStream(jobInfoBatchStream, stream, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
