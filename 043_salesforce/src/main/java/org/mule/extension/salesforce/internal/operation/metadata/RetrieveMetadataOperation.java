/*
 * Exposes a Mule operation that retrieves metadata from the connection's metadata service and
 * returns it as a stream declared as application/xml. The caller may name packages, name specific
 * files and supply an unpackaged stream, and none of these is required. The two lists are logged
 * at debug level, then all three inputs go with the prepared headers and read timeout to
 * retrieveMetadata, whose stream becomes the operation result.
 */
package org.mule.extension.salesforce.internal.operation.metadata;

import java.io.InputStream;
import java.util.List;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetrieveMetadataOperation {

  private static final Logger logger = LoggerFactory.getLogger(RetrieveMetadataOperation.class);

  @Throws(MetadataOperationErrorTypeProvider.class)
  @MediaType("application/xml")
  public InputStream retrieveMetadata(@Connection SalesforceConnection connection,
                                      @Optional @NullSafe List<String> packageNames, @Optional @NullSafe List<String> specificFiles,
                                      @Optional InputStream unpackaged,
                                      @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                      @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      // Only the two lists and the headers are logged; the unpackaged stream is not.
      logger
          .debug("Retrieve metadata operation was called with the following package names: {}; specific files: {}; request headers: {}",
                 SalesforceUtils.serializeListOfStringsForLogging(packageNames),
                 SalesforceUtils.serializeListOfStringsForLogging(specificFiles),
                 requestHeaders);
    }
    // The returned InputStream is passed through as the result, with no buffering in this method.
    return connection.getMetadataService()
        .retrieveMetadata(packageNames, specificFiles, unpackaged, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }

}
