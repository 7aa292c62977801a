/*
 * Lists the metadata components of one chosen type. The method converts the request headers,
 * records a trace entry and delegates to the connection's metadata service, returning that
 * service's list of FileProperties without change. ListMetadataResolver provides both the
 * selectable type keys and the type information for the type parameter.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.FileProperties;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.metadata.ListMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class ListMetadataOperation {

  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(ListMetadataOperation.class);

  /**
   * Failures are declared with the error types from MetadataOperationErrorTypeProvider. The type
   * string is the metadata key chosen in the resolver's list.
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<FileProperties> listMetadata(@Connection SalesforceConnection connection,
                                           @MetadataKeyId(
                                               ListMetadataResolver.class) @TypeResolver(ListMetadataResolver.class) String type,
                                           @ParameterGroup(name = "Request Headers") final RequestHeaders requestHeaders,
                                           @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The headers are converted once and reused for both the trace entry and the service call, so
    // the logged headers match the ones sent.
    final Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    // The supplier defers building the map until the logger evaluates it.
    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "List Metadata",
                          () -> ConnectorLoggerImpl.quickMap("type", type, "requestHeaders", headers, "readTimeout", readTimeout));
    // The read timeout is forwarded as given.
    return connection.getMetadataService().listMetadata(type, headers, readTimeout);
  }

}
