/*
 * Exposes a Mule operation that deletes Salesforce metadata components of one type, identified by
 * their full names. The type is the metadata key, resolved by MetadataResolver, and the list of
 * full names is the content parameter. After optional debug logging, the call goes straight to the
 * metadata service's deleteMetadata with the prepared headers and the read timeout, and its list
 * of MetadataResult is returned as is.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import java.util.List;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.MetadataResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.MetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteMetadataOperation {

  private static final Logger logger = LoggerFactory.getLogger(DeleteMetadataOperation.class);

  /**
   * The TypeResolver is attached to the type key itself. The content is a plain list of strings,
   * so no per-type input shape applies to it.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<MetadataResult> deleteMetadata(@Connection SalesforceConnection connection,
                                             @MetadataKeyId(MetadataResolver.class) @TypeResolver(MetadataResolver.class) String type,
                                             @DisplayName("Full Names") @Content List<String> fullNames,
                                             @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                             @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // Serializing the names happens only under the debug guard, because the helper call is
    // evaluated as an argument before the logger could discard the message.
    if (logger.isDebugEnabled()) {
      logger.debug("Delete Metadata operation was called with the following type {}; full names: {}; request headers: {}", type,
                   SalesforceUtils.serializeListOfStringsForLogging(fullNames), requestHeaders);
    }
    return connection.getMetadataService().deleteMetadata(type, fullNames, OperationUtil.prepareHeaders(requestHeaders),
                                                          readTimeout);
  }
}
