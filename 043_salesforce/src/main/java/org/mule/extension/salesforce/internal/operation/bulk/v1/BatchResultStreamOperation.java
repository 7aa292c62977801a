/*
 * Exposes a Mule operation that returns the results of a Bulk API v1 batch as a raw stream
 * labelled application/xml. The BatchInfo to read comes as primary content. The request-headers
 * group is converted by OperationUtil.prepareHeaders, and both go, with the read-timeout group, to
 * the connection's bulk service.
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
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchResultStreamOperation {

  private static final Logger logger = LoggerFactory.getLogger(BatchResultStreamOperation.class);

  /**
   * The declared media type is attached to whatever stream the service returns; this method
   * neither inspects nor converts that stream.
   */
  @Throws(BulkOperationErrorTypeProvider.class)
  @MediaType("application/xml")
  public InputStream batchResultStream(@Connection SalesforceConnection connection,
                                       @Content(primary = true) BatchInfo batchToRetrieve,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders,
                                       @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      logger.debug("Batch Result Stream operation was called with the following batch to retrieve: {}; request headers: {}",
                   batchToRetrieve, requestHeaders);
    }
    // Headers are prepared at the operation layer, the same way as in the create-batch operations,
    // so the bulk service receives prepareHeaders' output rather than the RequestHeaders group
    // itself.
    return connection.getBulkService().batchResultStream(batchToRetrieve, OperationUtil.prepareHeaders(requestHeaders),
                                                         readTimeout);
  }

}
