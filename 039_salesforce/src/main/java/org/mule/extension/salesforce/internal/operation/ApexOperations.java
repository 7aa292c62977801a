/*
 * Exposes two Mule operations that call custom Apex code in Salesforce, one over SOAP and one over
 * REST. Each builds an execution from the configuration and connection, passes a lambda that calls
 * the ApexService, and supplies the lambda's arguments in order through withParam. The class and
 * method names in the metadata key pick the code to call, and the same resolver classes type the
 * input and output. Failures are routed to ApexExceptionHandler.
 */
package org.mule.extension.salesforce.internal.operation;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.mule.extension.salesforce.api.ApexRestMetadataKey;
import org.mule.extension.salesforce.api.ApexSoapMetadataKey;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.ApexRestMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.ApexSoapMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.error.ApexExceptionHandler;
import org.mule.extension.salesforce.internal.service.ApexService;
import org.mule.extension.salesforce.internal.service.ApexServiceImpl;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnException(ApexExceptionHandler.class)
public class ApexOperations extends SalesforceOperations<ApexService> {

  /**
   * Used only by the REST operation, to record the selected class descriptor at debug level.
   */
  private static final Logger logger = LoggerFactory.getLogger(ApexOperations.class);

  /**
   * Hands the superclass the ApexServiceImpl constructor, which is where the service passed as the
   * first lambda argument comes from.
   */
  public ApexOperations() {
    super(ApexServiceImpl::new);
  }

  /**
   * The request body reaches the service as an unparsed stream, and the response is declared as
   * XML. execute is given no mapper here, unlike the bulk operations.
   */
  @OutputResolver(output = ApexSoapMetadataCategoryResolver.class)
  @MediaType("application/xml")
  public InputStream invokeApexSoapMethod(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,

                                          @MetadataKeyId(ApexSoapMetadataCategoryResolver.class) @ParameterGroup(name = "Apex class definition") ApexSoapMetadataKey classDescriptor,
                                          @Content @TypeResolver(ApexSoapMetadataCategoryResolver.class) InputStream input) {
    // The lambda parameters after service match the three withParam calls in order: class name,
    // method name, then payload. Reordering the calls would swap the arguments.
    return newExecutionBuilder(config, connection)
        .execute((service, className, methodName, payload) -> service.invokeSoapMethod(className, methodName, payload))
        .withParam(classDescriptor.getClassName())
        .withParam(classDescriptor.getMethodName())
        .withParam(input);
  }

  /**
   * Takes the request as a map and returns a map, both typed by ApexRestMetadataCategoryResolver
   * from the chosen class and method.
   */
  @OutputResolver(output = ApexRestMetadataCategoryResolver.class)
  public Map<String, Object> invokeApexRestMethod(@Config SalesforceConfiguration config,
                                                  @Connection SOAPConnection connection,
                                                  @MetadataKeyId(ApexRestMetadataCategoryResolver.class) @ParameterGroup(name = "Apex class definition") ApexRestMetadataKey classDescriptor,
                                                  @Content @DisplayName(value = "Request") @TypeResolver(ApexRestMetadataCategoryResolver.class) Map<String, Object> request) {

    logger.debug("User has selected for Apex Rest invocation the following: {}", classDescriptor);

    // The class and method names are joined into one key before conversion. For example, class
    // "Acct" and method "get" give "Acct||get". XML entities are unescaped first, so "&amp;" in a
    // name becomes "&". SalesforceUtils then turns the key into the class type handed to
    // invokeRestMethod.
    return newExecutionBuilder(config, connection)
        .execute((service, classType, requestBody) -> service.invokeRestMethod(classType, requestBody))
        .withParam(StringEscapeUtils.unescapeXml(classDescriptor.getClassName() + "||" + classDescriptor.getMethodName()),
                   SalesforceUtils::convertApexRestMetadataKeyIdToApexClassType)
        .withParam(request);
  }

}
