/*
 * Exposes a Mule operation that renames one metadata component of a chosen type from an old full
 * name to a new one and returns a single MetadataResult. Both names are plain string parameters
 * rather than content, so each call handles exactly one component. After debug logging, the type,
 * both names, the prepared headers and the read timeout are handed to the metadata service's
 * renameMetadata.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.MetadataResult;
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
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameMetadataOperation {

  private static final Logger logger = LoggerFactory.getLogger(RenameMetadataOperation.class);

  /**
   * The type parameter carries both the metadata key and the TypeResolver from MetadataResolver,
   * as in the list and delete operations.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public MetadataResult renameMetadata(@Connection SalesforceConnection connection,
                                       @MetadataKeyId(MetadataResolver.class) @TypeResolver(MetadataResolver.class) String type,
                                       @DisplayName("Old Full Name") String oldFullName,
                                       @DisplayName("New Full Name") String newFullName,
                                       @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                       @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The two names are logged as given, with no serializer, since each is a single string.
    if (logger.isDebugEnabled()) {
      logger.debug("Rename metadata operation was called with the following type: {}, old full name: {} and new full name: {}; request headers: {}",
                   type, oldFullName, newFullName, requestHeaders);
    }

    // Argument order matters: the old name goes before the new name, matching the parameters
    // declared above.
    return connection.getMetadataService().renameMetadata(type, oldFullName, newFullName,
                                                          OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
