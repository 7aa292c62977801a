package org.mule.extension.salesforce.internal.operation.utility;

import java.time.LocalDateTime;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.api.utility.GetDeletedResult;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.UtilityOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get Deleted operation.
 */
@Throws(UtilityOperationErrorTypeProvider.class)
public class GetDeletedOperation {

  private static final Logger logger = LoggerFactory.getLogger(GetDeletedOperation.class);

  /**
   * Retrieves the IDs and deletion dates of records that have been deleted from the Salesforce records.
   *
   * @param connection is SF connection related to the user.
   * @param objectType is object type to retrieve deleted record data for.
   * @param startDate is start date time for retrieving deleted record data.
   * @param endDate is end date time for retrieving deleted record data.
   * @param readTimeout overwrites global user timeout configuration.
   * @return {@link GetDeletedResult}.
   */
  public GetDeletedResult getDeleted(@Connection SalesforceConnection connection,
                                     @MetadataKeyId(SObjectMetadataResolver.class) String objectType,
                                     LocalDateTime startDate,
                                     LocalDateTime endDate,
                                     @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // The guard skips building the argument array when debug is off. Only the type and the two
    // dates are logged.
    if (logger.isDebugEnabled()) {
      logger.debug("Get Deleted operation was called with the following type {}; start date {}; end date {}", objectType,
                   startDate, endDate);
    }

    // Neither date is checked for null, and startDate is not checked against endDate. The range
    // goes to the core service unchanged.
    return connection.getCoreService().getDeleted(objectType, startDate, endDate, readTimeout);

  }

}
