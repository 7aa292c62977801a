/*
 * Exposes a Mule operation that creates Salesforce metadata components of one chosen type. The
 * caller picks the type as a metadata key, and MetadataResolver supplies the input shape of the
 * component maps passed as content. After optional debug logging, everything goes to the
 * connection's metadata service. That service's createUpdateMetadata is shared with the update
 * operation, and the CREATE flag is what selects creation here.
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

public class CreateMetadataOperation {

  /**
   * Static, so a single logger is shared by every invocation of this operation.
   */
  private static final Logger logger = LoggerFactory.getLogger(CreateMetadataOperation.class);

  /**
   * The declared provider tells the Mule runtime which error types this operation may raise. Each
   * operation shown here uses the same provider, so failures surface under one set of metadata
   * errors.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<MetadataResult> createMetadata(@Connection SalesforceConnection connection,
                                             @MetadataKeyId(MetadataResolver.class) String type,
                                             @DisplayName("Metadata Objects") @Content @TypeResolver(MetadataResolver.class) List<Map<String, Object>> objects,
                                             @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                             @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The guard keeps the list-of-maps serialization from running when debug is off. Arguments are
    // evaluated before the logger could drop the message.
    if (logger.isDebugEnabled()) {
      logger.debug("Create Metadata operation was called with the following type {}; objects: {}; request headers: {}", type,
                   SalesforceUtils.serializeListOfMapsForLogging(objects), requestHeaders);
    }

    // OperationUtil.prepareHeaders processes the headers group first. The read timeout is
    // forwarded as received, and the service's result list is returned unchanged.
    return connection.getMetadataService().createUpdateMetadata(type, objects, MetadataOperationType.CREATE,
                                                                OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
