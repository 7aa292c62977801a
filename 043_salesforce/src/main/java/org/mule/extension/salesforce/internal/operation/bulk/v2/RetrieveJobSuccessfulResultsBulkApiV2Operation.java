/*
 * Exposes a connector operation that returns the successfully processed records of a Bulk API v2
 * job. The job id and the optional read timeout are passed to the bulk service taken from the
 * connection, and that service's Result is returned as is, with the record list as output and a
 * string map as attributes. Apart from the static logger, no state is kept between calls.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v2;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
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

public class RetrieveJobSuccessfulResultsBulkApiV2Operation {

  /**
   * One logger for the class, written to only when debug is enabled.
   */
  private static final Logger logger = LoggerFactory.getLogger(RetrieveJobSuccessfulResultsBulkApiV2Operation.class);

  /**
   * Retrieve all Successful records given a jobInfoV2 id
   *
   * @param connection the connection
   * @param id         the JobInfoV2 Id.
   * @return List of {@code JobSuccessfulRecordResult}
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  public Result<List<JobSuccessfulRecordResult>, Map<String, String>> retrieveJobSuccessfulResultsBulkV2(@Connection SalesforceConnection connection,
                                                                                                         @DisplayName("Job id") String id,
                                                                                                         @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The check keeps the trace line from being built on calls made while debug output is switched
    // off.
    if (logger.isDebugEnabled()) {
      logger.debug("Retrieve Record Success Bulk V2 operation was called with the following id: {}", id);
    }
    // The id and the timeout are forwarded without validation or defaulting. Failures raised by
    // getJobSuccessfullRecords propagate out of this method uncaught.
    return connection.getBulkService().getJobSuccessfullRecords(id, readTimeout);
  }
}
