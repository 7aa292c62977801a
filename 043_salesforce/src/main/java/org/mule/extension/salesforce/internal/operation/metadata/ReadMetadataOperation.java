/*
 * Exposes a Mule operation that reads metadata components of one type by their full names and
 * returns each as a map of field names to values. MetadataResolver is registered as the output
 * resolver keyed by the type, so the returned maps get a per-type structure while the Java
 * signature stays a generic list of maps. The full names are the content, and after debug logging
 * they go with the type, prepared headers and read timeout to the metadata service's readMetadata.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.MetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadMetadataOperation {

  private static final Logger logger = LoggerFactory.getLogger(ReadMetadataOperation.class);

  /**
   * The output resolver gives design-time tooling a concrete structure for the otherwise untyped
   * maps, based on the chosen type key.
   */
  @OutputResolver(output = MetadataResolver.class)
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<Map<String, Object>> readMetadata(@Connection SalesforceConnection connection,
                                                @MetadataKeyId(MetadataResolver.class) String type,
                                                @DisplayName("Full Names") @Content List<String> fullNames,
                                                @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                                @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The guard defers serializing the name list until debug logging is known to be on.
    if (logger.isDebugEnabled()) {
      logger.debug("Read Metadata operation was called with the following full names {}; request headers: {}",
                   SalesforceUtils.serializeListOfStringsForLogging(fullNames), requestHeaders);
    }
    // The service's list of maps is returned unchanged.
    return connection.getMetadataService().readMetadata(type, fullNames, OperationUtil.prepareHeaders(requestHeaders),
                                                        readTimeout);
  }

}
