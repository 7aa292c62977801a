/*
 * Exposes one Mule operation that calls an Apex REST method. It builds a class-type key from the
 * chosen class and method names, then passes that key, the request map, the read-timeout group and
 * the configuration's send-null-values flag to the connection's Apex service, returning whatever
 * map that service gives back. ApexRestMetadataResolver supplies the selectable keys and both the
 * request and output types, so the key the user picks and the request shape come from the same
 * resolver.
 */
package org.mule.extension.salesforce.internal.operation.apex;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.mule.extension.salesforce.api.ApexRestMetadataKey;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.ApexOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.ApexRestMetadataResolver;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokeApexRestMethodOperation {

  /**
   * Static and shared by every call of this operation; it is used only for the debug message
   * below.
   */
  private static final Logger logger = LoggerFactory.getLogger(InvokeApexRestMethodOperation.class);

  /**
   * Failures are reported under the error types listed by ApexOperationErrorTypeProvider. By its
   * summary, the read-timeout group overrides the configuration's timeout when set; this method
   * only passes it on.
   */
  @OutputResolver(output = ApexRestMetadataResolver.class)
  @Throws(ApexOperationErrorTypeProvider.class)
  public Map<String, Object> invokeApexRestMethod(@Config SalesforceConfiguration configuration,
                                                  @Connection SalesforceConnection connection,
                                                  @MetadataKeyId(ApexRestMetadataResolver.class) @ParameterGroup(name = "Apex class definition") ApexRestMetadataKey classDescriptor,
                                                  @Content @DisplayName("Request") @TypeResolver(ApexRestMetadataResolver.class) Map<String, Object> request,
                                                  @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // Because of the guard, the log call is skipped entirely when debug is off. The class
    // descriptor is rendered through its toString by the SLF4J placeholder.
    if (logger.isDebugEnabled()) {
      logger.debug("Invoke Apex Rest operation was called with the following class descriptor: {}", classDescriptor);
    }
    // Class and method names are joined with "||" into one key, and the whole key is XML-unescaped
    // before SalesforceUtils turns it into the Apex class type. For example, "A&amp;B" and "run"
    // become "A&B||run". Whether null values are sent comes from the configuration's Apex
    // parameters, not from this call.
    return connection.getApexService()
        .invokeRestMethod(SalesforceUtils.convertApexRestMetadataKeyIdToApexClassType(StringEscapeUtils.unescapeXml(classDescriptor.getClassName()
            + "||" + classDescriptor.getMethodName())), request, readTimeout,
                          configuration.getApexParameters().isSendNullValues());
  }
}
