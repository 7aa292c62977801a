package org.mule.extension.salesforce.internal.operation.utility;

import java.time.LocalDateTime;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.UtilityOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Get Server time-stamp operation.
 */
@Throws(UtilityOperationErrorTypeProvider.class)
public class GetServerTimestampOperation {

  /**
   * Retrieves the time-stamp of the server for the user org.
   *
   * @param connection is SF connection related to the user.
   * @param readTimeout overwrites global user timeout configuration.
   * @return time-stamp of the server for user org.
   */
  public LocalDateTime getServerTimestamp(@Connection SalesforceConnection connection,
                                          @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // LocalDateTime has no zone or offset, so callers get the wall-clock value exactly as the core
    // service builds it.
    return connection.getCoreService().getServerTimestamp(readTimeout);
  }

}
