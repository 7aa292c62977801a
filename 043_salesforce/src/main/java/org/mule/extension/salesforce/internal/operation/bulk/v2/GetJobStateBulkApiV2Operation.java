package org.mule.extension.salesforce.internal.operation.bulk.v2;

import java.util.Map;

import org.mule.extension.salesforce.api.bulk.BulkJobState;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public method here is exposed as a connector operation. Its parameters come from the method
 * signature, and its error types are declared by BulkOperationErrorTypeProvider.
 */
public class GetJobStateBulkApiV2Operation {

  private static final Logger logger = LoggerFactory.getLogger(GetJobStateBulkApiV2Operation.class);

  /**
   * Retrieves the state of a Bulk API v2 job using the job ID.
   *
   * @param connection  the connection
   * @param id          the Job ID
   * @param readTimeout read timeout overriding the configuration values, if defined
   * @return A {@link Result} with the {@link BulkJobState} of the job
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public Result<BulkJobState, Map<String, String>> getJobStateBulkApiV2(@Connection SalesforceConnection connection,
                                                                        @DisplayName("Job id") String id,
                                                                        @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The guard skips the logging call when debug is off. The id is logged exactly as received,
    // including when it is null or empty.
    if (logger.isDebugEnabled()) {
      logger.debug("Get Job State Bulk V2 operation was called with the following id: {}", id);
    }
    // The read timeout group is passed through unchanged. Values set on the operation take
    // precedence over the configuration; when none are set, the configuration values apply.
    return connection.getBulkService().getBulkV2State(id, readTimeout);
  }
}
