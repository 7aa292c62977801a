/*
 * Exposes a Mule operation that takes a metadata type and a list of metadata objects as maps, logs
 * them at debug level, and passes them to the connection's metadata service to be upserted. It
 * returns the service's result list. MetadataResolver resolves the type key and the content shape,
 * and MetadataOperationErrorTypeProvider maps the failures.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.UpsertMetadataResult;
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

public class UpsertMetadataOperation {

  private static final Logger logger = LoggerFactory.getLogger(UpsertMetadataOperation.class);

  /**
   * OperationUtil.prepareHeaders turns the request header group into the service's header form,
   * while the read timeout group is passed on as given. The returned list comes straight from the
   * metadata service.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<UpsertMetadataResult> upsertMetadata(@Connection SalesforceConnection connection,
                                                   @MetadataKeyId(MetadataResolver.class) String type,
                                                   @Content @TypeResolver(MetadataResolver.class) @DisplayName("Metadata Objects") List<Map<String, Object>> objects,
                                                   @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                                   @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The guard stops the objects from being serialized for the log when debug output is off, so a
    // large list costs nothing extra on each call.
    if (logger.isDebugEnabled()) {
      logger.debug("Update Metadata operation was called with the following type: {}; objects: {}; request headers: {}", type,
                   SalesforceUtils.serializeListOfMapsForLogging(objects), requestHeaders);
    }

    // The type and objects are not checked here, so empty or null input reaches the metadata
    // service unchanged.
    return connection.getMetadataService().upsertMetadata(type, objects, OperationUtil.prepareHeaders(requestHeaders),
                                                          readTimeout);
  }
}
