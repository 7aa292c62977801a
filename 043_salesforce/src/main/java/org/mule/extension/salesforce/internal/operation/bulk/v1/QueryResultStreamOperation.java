/*
 * Exposes a Mule operation that streams the results of a Bulk API v1 query batch. The BatchInfo
 * (taken from the payload by default), the header group and the read-timeout group are logged at
 * debug level. They are then passed to the bulk service, whose InputStream is returned as XML
 * content.
 */
package org.mule.extension.salesforce.internal.operation.bulk.v1;

import java.io.InputStream;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryResultStreamOperation {

  private static final Logger logger = LoggerFactory.getLogger(QueryResultStreamOperation.class);

  /**
   * The application/xml media type labels the returned stream for the runtime. The stream itself
   * comes straight from the bulk service and is neither read nor buffered in this method.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType("application/xml")
  public InputStream queryResultStream(@Connection SalesforceConnection connection,
                                       @Content(primary = true) @DisplayName("Batch info") BatchInfo batchToRetrieve,
                                       @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                       @ParameterGroup(
                                           name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    if (logger.isDebugEnabled()) {
      logger.debug("Query Result Stream operation was called with the following batch to retrieve: {}; request headers: {}",
                   batchToRetrieve, requestHeaders);
    }
    // Headers go through OperationUtil.prepareHeaders, the same step the v1 create-job operation
    // applies, so header handling matches across those two calls.
    return connection.getBulkService().queryResultStream(batchToRetrieve, OperationUtil.prepareHeaders(requestHeaders),
                                                         readTimeout);
  }

}
