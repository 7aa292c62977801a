/*
 * Exposes one Mule operation that calls an Apex SOAP method and returns the raw response as an XML
 * stream. The class and method names from the selected metadata key are passed as two separate
 * arguments rather than joined into one key. The service also receives the input stream, optional
 * SOAP headers and the read-timeout group, all sent to the connection's Apex service.
 * ApexSoapMetadataResolver supplies the keys and the input and output types, while a separate
 * resolver types the headers map.
 */
package org.mule.extension.salesforce.internal.operation.apex;

import java.io.InputStream;
import java.util.Map;

import org.mule.extension.salesforce.api.ApexSoapMetadataKey;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.ApexOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.ApexSoapMetadataResolver;
import org.mule.extension.salesforce.internal.metadata.headers.InvokeApexSoapMethodHeadersMetadataResolver;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokeApexSoapMethodOperation {

  private static final Logger logger = LoggerFactory.getLogger(InvokeApexSoapMethodOperation.class);

  /**
   * The media type tells the runtime that the returned stream is application/xml. apexHeaders is
   * Optional and NullSafe, so when the user leaves it out the runtime supplies an empty map
   * instead of null.
   */
  @OutputResolver(output = ApexSoapMetadataResolver.class)
  @MediaType("application/xml")
  @Throws(ApexOperationErrorTypeProvider.class)
  public InputStream invokeApexSoapMethod(@Connection SalesforceConnection connection,
                                          @MetadataKeyId(ApexSoapMetadataResolver.class) @ParameterGroup(name = "Apex class definition") ApexSoapMetadataKey classDescriptor,
                                          @Content @TypeResolver(ApexSoapMetadataResolver.class) InputStream input,
                                          @Placement(tab = "Advanced") @TypeResolver(InvokeApexSoapMethodHeadersMetadataResolver.class) @Optional @NullSafe Map<String, Object> apexHeaders,
                                          @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // Only the class descriptor is logged. The input stream is not touched here, so the service
    // receives it unread.
    if (logger.isDebugEnabled()) {
      logger.debug("Invoke Apex Soap operation was called with the following class descriptor: {}", classDescriptor);
    }
    // The names go through exactly as given, with no XML unescaping and no "||" joining, unlike
    // the REST operation.
    return connection.getApexService().invokeSoapMethod(classDescriptor.getClassName(), classDescriptor.getMethodName(), input,
                                                        apexHeaders, readTimeout);
  }
}
