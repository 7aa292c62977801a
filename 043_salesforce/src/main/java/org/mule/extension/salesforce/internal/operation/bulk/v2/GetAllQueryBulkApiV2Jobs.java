/*
 * Exposes a Mule operation that lists Bulk API v2 query jobs through the bulk service. It passes a
 * PK chunking flag, an optional job type and a concurrency mode, logs those at debug level, and
 * returns a Result of a QueryJobsInfoResult list with string-map attributes.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v2;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.bulk.JobTypeEnum;
import org.mule.extension.salesforce.api.bulk.QueryJobsInfoResult;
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

public class GetAllQueryBulkApiV2Jobs {

  private static final Logger logger = LoggerFactory.getLogger(GetAllQueryBulkApiV2Jobs.class);

  /**
   * isPkChunkingEnabled defaults to true here, unlike the false default of the ingest-job listing,
   * so omitting it sends true. jobType has no default and reaches the service as null when unset,
   * and concurrencyMode falls back to Parallel.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public Result<List<QueryJobsInfoResult>, Map<String, String>> getAllQueryJobsBulkApiV2(@Connection SalesforceConnection connection,
                                                                                         @DisplayName("Pk Chunking") @Summary("If true, will enable automatic primary key chunking for a bulk query job") @Optional(defaultValue = "true") boolean isPkChunkingEnabled,
                                                                                         @Optional JobTypeEnum jobType,
                                                                                         @Optional(defaultValue = "Parallel") ConcurrencyMode concurrencyMode,
                                                                                         @ParameterGroup(
                                                                                             name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // The message lists job type first even though the call passes the chunking flag first, so log
    // order does not match argument order.
    if (logger.isDebugEnabled()) {
      logger.debug("Get All Query Jobs Bulk V2 operation was called with the following parameters: "
          + "job type: {}; concurrency mode: {}; pk chunking: {}", jobType, concurrencyMode, isPkChunkingEnabled);
    }
    // Arguments go as flag, job type, concurrency mode, timeout, and this order must stay aligned
    // with getAllQueryJobs's own parameters.
    return connection.getBulkService().getAllQueryJobs(isPkChunkingEnabled, jobType, concurrencyMode, readTimeout);
  }
}
