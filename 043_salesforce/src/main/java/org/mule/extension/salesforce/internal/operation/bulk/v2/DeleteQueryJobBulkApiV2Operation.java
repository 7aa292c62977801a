/*
 * Exposes a Mule operation that deletes a Bulk API v2 query job by id, logging the id at debug
 * level and returning nothing.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v2;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteQueryJobBulkApiV2Operation {

  private static final Logger logger = LoggerFactory.getLogger(DeleteQueryJobBulkApiV2Operation.class);

  /**
   * The method is void, so success shows only as a normal return, and failures surface as the
   * error types BulkOperationErrorTypeProvider declares.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType("text/plain")
  public void deleteQueryJobBulkApiV2(@Connection SalesforceConnection connection,
                                      String id,
                                      @ParameterGroup(
                                          name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    if (logger.isDebugEnabled()) {
      logger.debug("Delete Query Job Bulk V2 operation was called with the following id: {}", id);
    }
    // Control ends with this call, and nothing from the bulk service is passed back to the flow.
    connection.getBulkService().deleteQueryJob(id, readTimeout);
  }

}
