/*
 * Exposes a Mule operation that submits a metadata deployment described by a
 * DeployMetadataRequest. It logs the request and headers at debug level, then passes the request,
 * the prepared headers and the read timeout to the connection's metadata service. The method
 * returns nothing, so a caller sees only completion or an error from the declared provider.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.DeployMetadataRequest;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployMetadataOperation {

  private static final Logger logger = LoggerFactory.getLogger(DeployMetadataOperation.class);

  @Throws(MetadataOperationErrorTypeProvider.class)
  public void deployMetadata(@Connection SalesforceConnection connection,
                             DeployMetadataRequest deployMetadataRequest,
                             @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                             @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      // The request object is logged through its string form, with no dedicated serializer.
      logger.debug("Deploy Metadata operation was called with the following parameters {}; request headers: {}",
                   deployMetadataRequest, requestHeaders);
    }
    // Headers go through OperationUtil.prepareHeaders before the call, as in the other metadata
    // operations.
    connection.getMetadataService().deployMetadata(deployMetadataRequest, OperationUtil.prepareHeaders(requestHeaders),
                                                   readTimeout);
  }

}
