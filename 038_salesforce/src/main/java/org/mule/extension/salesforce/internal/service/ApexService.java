package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.ConnectorService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.SoapCallException;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

/**
 * Apex Service
 */
public interface ApexService extends ConnectorService {

  /**
   * Invokes an Apex webservice call by class and method name
   *
   * @param className Name of the class to execute
   * @param methodName Name of the method to be executed
   * @return Stream of the result
   */
  InputStream invokeSoapMethod(String className, String methodName, InputStream arguments)
      throws UnableToSendRequestException, SoapCallException;

  /**
   * Downloads WSDL files from an APEX instance
   *
   * @param apexClassNames List of APEX classes to download URLs for
   * @return List of APEX class URLs to it's equivalent WSDL
   */
  List<URL> downloadWSDLFiles(List<String> apexClassNames);

  /**
   * Invokes an Apex rest call
   *
   * @param apexClass custom object apex class to be executed
   * @param request contains the request headers, cookies, query params.
   * @return Map of the result
   */
  Map<String, Object> invokeRestMethod(ApexClassType apexClass, Map<String, Object> request) throws IOException;

}
