/*
 * Exposes two Mule operations that call Apex code through an ApexService. Both build their
 * execution through newExecutionBuilderFactory, which adds handlers that turn service and
 * transport exceptions into ModuleExceptions with Salesforce error types. Each then runs a lambda
 * whose arguments are supplied, in order, by the chained withParam calls. The SOAP operation
 * passes a class name, a method name and an XML input stream. The REST operation joins class and
 * method into one key, converts that key to an Apex class type and passes a request map.
 */
package org.mule.extension.salesforce.internal.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.mule.commons.atlantic.execution.builder.factory.InstanceExecutionBuilderFactory;
import org.mule.extension.salesforce.api.ApexOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.ApexRestMetadataKey;
import org.mule.extension.salesforce.api.ApexSoapMetadataKey;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.ApexRestMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.ApexSoapMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.SoapCallException;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.ApexService;
import org.mule.extension.salesforce.internal.service.ApexServiceImpl;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.exception.handlers.IOExceptionHandler;
import org.mule.extension.salesforce.internal.service.exception.handlers.SoapCallExceptionHandler;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApexOperations extends SalesforceOperations<ApexService> {

  private static final Logger logger = LoggerFactory.getLogger(ApexOperations.class);

  public ApexOperations() {
    // Gives the superclass ApexServiceImpl's constructor as the way to create the ApexService
    // these operations run against.
    super(ApexServiceImpl::new);
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected InstanceExecutionBuilderFactory<ApexService, Object> newExecutionBuilderFactory(SalesforceConfiguration config,
                                                                                            SOAPConnection connection) {
    // Every handler throws rather than returns, so a handled failure always leaves the operation
    // as an exception. Specific types are registered first, and the Exception.class handler at the
    // end reports anything else as UNKNOWN.
    return super.newExecutionBuilder(config, connection)
        .withExceptionHandler(SoapCallException.class, exception -> {
          // SOAP faults and IO errors are passed to dedicated handlers built with the connection's
          // resource owner id, and whatever those handlers return is thrown.
          throw new SoapCallExceptionHandler(connection.getResourceOwnerId()).handle(exception);
        })
        .withExceptionHandler(IOException.class, exception -> {
          throw new IOExceptionHandler(connection.getResourceOwnerId()).handle(exception);
        })
        .withExceptionHandler(UnableToSendRequestException.class, exception -> {
          // A failed send is reported as CONNECTIVITY. The cause is a new ConnectionException
          // built only from the message, so the original exception is not chained.
          throw new ModuleException(exception.getMessage(), SalesforceErrorType.CONNECTIVITY,
                                    new ConnectionException(exception.getMessage()));
        })
        .withExceptionHandler(InvalidSessionException.class, exception -> {
          // An invalid session gets the same CONNECTIVITY mapping as a failed send.
          throw new ModuleException(exception.getMessage(), SalesforceErrorType.CONNECTIVITY,
                                    new ConnectionException(exception.getMessage()));
        })
        .withExceptionHandler(UnableToRetrieveResponseException.class, exception -> {
          // Response failures keep the original exception as the cause under INVALID_RESPONSE.
          throw new ModuleException(exception.getMessage(), SalesforceErrorType.INVALID_RESPONSE, exception);
        })
        .withExceptionHandler(SalesforceException.class, exception -> {
          // Other SalesforceExceptions are treated as a problem with the caller's input.
          throw new ModuleException(exception.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, exception);
        }).withExceptionHandler(Exception.class, exception -> {
          throw new ModuleException(exception.getMessage(), SalesforceErrorType.UNKNOWN, exception);
        });
  }

  @OutputResolver(output = ApexSoapMetadataCategoryResolver.class)
  @MediaType("application/xml")
  @Throws(ApexOperationErrorTypeProvider.class)
  public InputStream invokeApexSoapMethod(@Config SalesforceConfiguration config,
                                          @Connection SOAPConnection connection,
                                          @MetadataKeyId(ApexSoapMetadataCategoryResolver.class) @ParameterGroup(name = "Apex class definition") ApexSoapMetadataKey classDescriptor,
                                          @Content @TypeResolver(ApexSoapMetadataCategoryResolver.class) InputStream input) {
    // The three withParam calls fill the lambda's className, methodName and payload in that order,
    // and swapping them would swap the arguments to invokeSoapMethod. The returned stream is
    // declared as application/xml.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, className, methodName, payload) -> service.invokeSoapMethod(className, methodName, payload))
        .withParam(classDescriptor.getClassName())
        .withParam(classDescriptor.getMethodName()).withParam(input);
  }

  @OutputResolver(output = ApexRestMetadataCategoryResolver.class)
  @Throws(ApexOperationErrorTypeProvider.class)
  public Map<String, Object> invokeApexRestMethod(@Config SalesforceConfiguration config,
                                                  @Connection SOAPConnection connection,
                                                  @MetadataKeyId(ApexRestMetadataCategoryResolver.class) @ParameterGroup(name = "Apex class definition") ApexRestMetadataKey classDescriptor,
                                                  @Content @DisplayName("Request") @TypeResolver(ApexRestMetadataCategoryResolver.class) Map<String, Object> request) {
    // Logs the chosen class descriptor at debug level before the call.
    logger.debug("User has selected for Apex Rest invocation the following: {}", classDescriptor);

    // The class and method names are joined with "||", so class "Acct" and method "get" give
    // "Acct||get". XML entities in the result are unescaped, so "&amp;" becomes "&".
    // SalesforceUtils then converts the string into the Apex class type that invokeRestMethod
    // receives along with the request map.
    return newExecutionBuilderFactory(config, connection)
        .execute((service, apexClassType,
                  requestMap) -> service.invokeRestMethod(apexClassType, requestMap))
        .withParam(StringEscapeUtils.unescapeXml(classDescriptor.getClassName() + "||" + classDescriptor.getMethodName()),
                   SalesforceUtils::convertApexRestMetadataKeyIdToApexClassType)
        .withParam(request);
  }

}
