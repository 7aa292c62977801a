/*
 * Exposes a Mule operation that asks the connection's metadata service to describe metadata and
 * returns its DescribeMetadataResult. There is no logger and no debug step. The only work is
 * preparing the request headers and forwarding them with the read timeout.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.DescribeMetadataResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class DescribeMetadataOperation {

  /**
   * No type key or content is taken, so the call depends only on the headers and timeout groups.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeMetadataResult describeMetadata(@Connection SalesforceConnection connection,
                                                 @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                                 @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // The headers pass through OperationUtil.prepareHeaders, and the read timeout group is
    // forwarded as received.
    return connection.getMetadataService().describeMetadata(OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
