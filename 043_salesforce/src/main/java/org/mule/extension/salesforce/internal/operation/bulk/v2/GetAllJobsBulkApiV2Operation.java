/*
 * Exposes a Mule operation that lists Bulk API v2 jobs through the bulk service. It passes a
 * concurrency mode and a PK chunking flag, logs both at debug level, and returns a Result of a
 * BulkJobV2Result list with string-map attributes.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v2;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.bulk.BulkJobV2Result;
import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation to retrieve all jobs using the bulk v2 api.
 */
public class GetAllJobsBulkApiV2Operation {

  private static final Logger logger = LoggerFactory.getLogger(GetAllJobsBulkApiV2Operation.class);

  /**
   * concurrencyMode defaults to Parallel and isPkChunkingEnabled to false when omitted. Because
   * the flag is a primitive boolean it can never be null, so the bulk service always receives true
   * or false.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public Result<List<BulkJobV2Result>, Map<String, String>> getAllJobsBulkApiV2(@Connection SalesforceConnection connection,
                                                                                @Optional(defaultValue = "Parallel") ConcurrencyMode concurrencyMode,
                                                                                @DisplayName("Pk Chunking") @Summary("If true, will enable automatic primary key chunking for a bulk query job") @Optional(defaultValue = "false") boolean isPkChunkingEnabled,
                                                                                @ParameterGroup(
                                                                                    name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // Only the two option values are logged; the timeout group is left out of the message.
    if (logger.isDebugEnabled()) {
      logger.debug("Get All Jobs Bulk V2 operation was called with the following parameters: "
          + "concurrency mode: {}, pk chunking: {}", concurrencyMode, isPkChunkingEnabled);
    }
    // Arguments reach getAllJobsV2 as concurrency mode, chunking flag and timeout, in that order.
    // The query-job listing takes the flag first instead.
    return connection.getBulkService().getAllJobsV2(concurrencyMode, isPkChunkingEnabled, readTimeout);
  }

}
