/*
 * Exposes a Mule operation that updates Salesforce metadata components of one chosen type. The
 * type is the metadata key, and MetadataResolver supplies the input shape of the component maps
 * passed as content. After debug logging, everything goes to the connection's metadata service. It
 * shares createUpdateMetadata with the create operation and differs from it only in passing the
 * UPDATE flag.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.MetadataResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.MetadataResolver;
import org.mule.extension.salesforce.internal.metadata.util.enums.MetadataOperationType;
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

public class UpdateMetadataOperation {

  private static final Logger logger = LoggerFactory.getLogger(UpdateMetadataOperation.class);

  /**
   * Errors are declared through the same provider as the sibling operations.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<MetadataResult> updateMetadata(@Connection SalesforceConnection connection,
                                             @MetadataKeyId(MetadataResolver.class) String type,
                                             @DisplayName("Metadata Objects") @Content @TypeResolver(MetadataResolver.class) List<Map<String, Object>> objects,
                                             @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                             @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // The guard keeps the list-of-maps serialization from running when debug logging is off, since
    // method arguments are evaluated before the logger checks its level.
    if (logger.isDebugEnabled()) {
      logger.debug("Update Metadata operation was called with the following type: {}; objects: {}; request headers: {}", type,
                   SalesforceUtils.serializeListOfMapsForLogging(objects), requestHeaders);
    }

    // Passing CREATE instead of UPDATE here would make this identical to the create operation, so
    // the enum value is the only behavioral difference between the two classes.
    return connection.getMetadataService().createUpdateMetadata(type, objects, MetadataOperationType.UPDATE,
                                                                OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
