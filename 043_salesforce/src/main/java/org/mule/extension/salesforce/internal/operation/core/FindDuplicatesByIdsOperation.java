/*
 * Exposes the duplicate lookup that starts from existing record ids. The ids from the payload, the
 * converted request headers and the optional read timeout go to the core service from the
 * connection, and its list of FindDuplicatesResult is returned directly. Unlike
 * FindDuplicatesOperation, no object type or criteria are supplied, so the service works from the
 * ids alone. This class adds no checks of its own.
 */
package org.mule.extension.salesforce.internal.operation.core;

import java.util.List;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.api.utility.FindDuplicatesResult;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindDuplicatesByIdsOperation {

  /**
   * A static logger shared by all calls, written to only when debug is enabled.
   */
  private static final Logger logger = LoggerFactory.getLogger(FindDuplicatesByIdsOperation.class);

  /**
   * Returns duplicate records for a single specified record or multiple specified records.
   *
   * @param connection the connection
   * @param ids        List of object ids used when searching for duplicates
   * @return A {@link List} of {@link FindDuplicatesResult}
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<FindDuplicatesResult> findDuplicatesByIds(@Connection SalesforceConnection connection,
                                                        @Content(primary = true)
                                                        @DisplayName("Ids List")
                                                        @Summary("List of object ids used when searching for duplicates") List<String> ids,
                                                        @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                                        @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The guard matters because serializing the id list is eager work done before debug() runs.
    // Skipping it keeps calls made with debug off from paying for a string no one reads.
    if (logger.isDebugEnabled()) {
      logger.debug("Find Duplicates by Ids operation was called with the following ids: {} and request headers: {}",
                   SalesforceUtils.serializeListOfStringsForLogging(ids), requestHeaders);
    }
    // The ids go through unchanged, so null, empty or repeated entries are left for the service to
    // handle. Request headers are adapted by OperationUtil.prepareHeaders, and the returned list
    // is passed back without copying or filtering.
    return connection.getCoreService().findDuplicatesByIds(ids, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
