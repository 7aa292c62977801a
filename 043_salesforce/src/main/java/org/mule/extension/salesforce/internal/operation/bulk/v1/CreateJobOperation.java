/*
 * Exposes a Mule operation that opens a Bulk API v1 job. The runtime injects the connection and
 * binds the operation kind, the object type, an optional request body, the header group and the
 * read-timeout group. The method logs them at debug level, runs the headers through
 * OperationUtil.prepareHeaders and hands everything to the connection's bulk service, returning
 * its JobInfo unchanged.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v1;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateJobOperation {

  private static final Logger logger = LoggerFactory.getLogger(CreateJobOperation.class);

  /**
   * Failures surface as the error types BulkOperationErrorTypeProvider declares. The type value is
   * a metadata key that SObjectMetadataResolver resolves. createJobRequest defaults to the message
   * payload and may be absent. The read-timeout group replaces the configured value when defined,
   * as its summary states.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public JobInfo createJob(@Connection SalesforceConnection connection, OperationEnum operation,
                           @MetadataKeyId(SObjectMetadataResolver.class) String type,
                           @Content(primary = true) @Optional CreateJobRequest createJobRequest,
                           @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                           @ParameterGroup(
                               name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // The guard skips building the argument array for the four logged values when debug logging is
    // off.
    if (logger.isDebugEnabled()) {
      logger
          .debug("Create Job operation was called with the following type: {}; operation: {}; parameters: {}; request headers: {}",
                 type, operation, createJobRequest, requestHeaders);
    }
    // Apart from header preparation nothing is checked or changed here, so an absent
    // createJobRequest is forwarded as null.
    return connection.getBulkService().createJob(operation, type, createJobRequest,
                                                 OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
