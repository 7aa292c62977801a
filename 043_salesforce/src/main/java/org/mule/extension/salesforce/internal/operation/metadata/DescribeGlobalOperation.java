/*
 * Exposes a Mule operation that fetches a global description from the connection's metadata
 * service. It takes no key or content, only the request headers group and the read timeout. It
 * logs the headers at debug level and returns the service's DescribeGlobalResult as is.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;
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

public class DescribeGlobalOperation {

  private static final Logger logger = LoggerFactory.getLogger(DescribeGlobalOperation.class);

  /**
   * Nothing here selects a particular type, so no metadata resolver is attached and the output is
   * the fixed DescribeGlobalResult.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeGlobalResult describeGlobal(@Connection SalesforceConnection connection,
                                             @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders,
                                             @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      logger.debug("Describe Global operation was called with the following request headers {}", requestHeaders);
    }

    // OperationUtil.prepareHeaders processes the headers, and the timeout is forwarded unchanged.
    return connection.getMetadataService().describeGlobal(OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
