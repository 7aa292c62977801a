/*
 * Exposes a Mule operation that describes one Salesforce object type and returns a
 * DescribeSObjectResult. The type is a metadata key resolved by SObjectMetadataResolver rather
 * than the MetadataResolver used by the component operations, so its selectable values come from
 * that separate resolver. After debug logging, the type, prepared headers and read timeout go to
 * the metadata service's describeSObject.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescribeSObjectOperation {

  private static final Logger logger = LoggerFactory.getLogger(DescribeSObjectOperation.class);

  /**
   * Only a key is declared, with no TypeResolver, since the output is the fixed
   * DescribeSObjectResult.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeSObjectResult describeSobject(@Connection SalesforceConnection connection,
                                               @MetadataKeyId(SObjectMetadataResolver.class) String type,
                                               @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                               @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The guard skips building the debug message when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Describe SObject operation was called with the following type {}; request headers: {}", type, requestHeaders);
    }
    // The service's result is returned without further processing.
    return connection.getMetadataService().describeSObject(type, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
