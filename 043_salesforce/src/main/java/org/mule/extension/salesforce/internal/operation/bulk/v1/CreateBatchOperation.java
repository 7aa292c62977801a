/*
 * Exposes a Mule operation that adds a batch of records to an existing Bulk API v1 job. Records
 * arrive as a list of maps in the primary content, together with a maximum nesting depth, request
 * headers and the read-timeout group. The headers are converted by OperationUtil.prepareHeaders,
 * and everything is handed to the connection's bulk service, which returns the new batch's
 * BatchInfo.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v1;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateBatchOperation {

  private static final Logger logger = LoggerFactory.getLogger(CreateBatchOperation.class);

  /**
   * batchSobjectMaxDepth becomes 5 when omitted and is passed through unchanged; how depth is
   * counted is left to the bulk service.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public BatchInfo createBatch(@Connection SalesforceConnection connection, @DisplayName("Job info") JobInfo jobInfoBatch,
                               @Content(primary = true) @DisplayName("SObjects") List<Map<String, Object>> objects,
                               @DisplayName("SObject Max Depth") @Example("5") @Optional(defaultValue = "5") Integer batchSobjectMaxDepth,
                               @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders,
                               @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // Records are logged through SalesforceUtils.serializeListOfMapsForLogging rather than the
    // list's own toString. Because the call sits inside the guard, that serialization does not run
    // at all when debug is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Create Batch operation was called with the following job info: {}, objects: {}; max depth: {}; request headers: {}",
                   jobInfoBatch, SalesforceUtils.serializeListOfMapsForLogging(objects), batchSobjectMaxDepth, requestHeaders);
    }
    // The argument order differs from this method's signature: the prepared headers come before
    // the max depth, so keep that order if either side changes.
    return connection.getBulkService().createBatch(jobInfoBatch, objects, OperationUtil.prepareHeaders(requestHeaders),
                                                   batchSobjectMaxDepth, readTimeout);
  }

}
