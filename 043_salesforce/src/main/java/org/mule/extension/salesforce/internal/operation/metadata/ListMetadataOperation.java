/*
 * Exposes a Mule operation that lists the metadata components of one chosen type and returns them
 * as FileProperties entries. MetadataResolver backs both the metadata key and the type resolution
 * of the type parameter, and there is no content parameter. After debug logging, the type,
 * prepared headers and read timeout go to the metadata service's listMetadata, whose list is
 * returned directly.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import java.util.List;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.FileProperties;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.MetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListMetadataOperation {

  private static final Logger logger = LoggerFactory.getLogger(ListMetadataOperation.class);

  /**
   * The same error provider as the sibling operations is used, so listing failures carry the same
   * error types as create, read or delete.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<FileProperties> listMetadata(@Connection SalesforceConnection connection,
                                           @MetadataKeyId(MetadataResolver.class) @TypeResolver(MetadataResolver.class) String type,
                                           @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                           @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      logger.debug("List Metadata operation was called with the following type {}; reuqest headers: {}", type, requestHeaders);
    }

    // Nothing in this method filters or reshapes the returned list.
    return connection.getMetadataService().listMetadata(type, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
