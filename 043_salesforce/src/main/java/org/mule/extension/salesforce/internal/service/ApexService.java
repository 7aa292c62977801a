package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.ConnectorService;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;

/**
 * Service for APEX integration with rest and soap Apex
 */
public interface ApexService extends ConnectorService {

  /**
   * Invokes the desired method on the Apex SOAP service
   *
   * @param className {@link String} is the class name
   * @param methodName {@link String} is the name of the method that we want to invoke
   * @param body {@link InputStream} is the body that will be send
   * @param apexHeaders {@link Map} with headers to be sent within the request
   * @return Apex Call result
   */
  InputStream invokeSoapMethod(String className,
                               String methodName,
                               InputStream body,
                               Map<String, Object> apexHeaders,
                               ReadTimeoutParams readTimeout);

  /**
   * Download from salesforce all the WSDL for the specified Apex Class List.
   *
   * @param apexClassNames is the list of apex class from which the generated wsdl needs to be downloaded.
   * @param readTimeout overwrites global user timeout configuration.
   * @return downloaded files paths if the download is succeeded.
   */
  List<URL> downloadWSDLFiles(List<String> apexClassNames,
                              ReadTimeoutParams readTimeout);

  /**
   * Invokes the Given Aped Rest Methods.
   *
   * @param apexClass is the apex class
   * @param request is the request to be execute. Could has the headers, cookies, queryParams or a body. If it has a body then it
   *        could be a {@link Map} or a {@link List} of {@link Map}
   * @param readTimeout overwrites global user timeout configuration.
   * @param sendNulls states if null fields need to be included in the serialized JSON object
   * @return the APEX Rest method result for the given apex Class.
   */
  Map<String, Object> invokeRestMethod(ApexClassType apexClass,
                                       Map<String, Object> request,
                                       ReadTimeoutParams readTimeout,
                                       boolean sendNulls);

}
