/*
 * Calls Salesforce Apex classes either over SOAP or over Apex REST, using a session id and a base
 * path supplied at construction. The SOAP path derives the namespace, service and port names from
 * the call definition and attaches Salesforce headers through SalesForceHeaderBuilder. When a
 * proxy is configured, it briefly swaps the JVM-wide ProxySelector under a shared lock. The REST
 * paths look up the first method of the Apex class type, convert or serialize the input, and hand
 * everything to an ApexRestInvocation. The session id can be replaced later, and every call after
 * that uses the new value.
 */
package org.mule.extension.salesforce.internal.service.apex.util;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.core.ApexRequestHeaders;
import org.mule.extension.salesforce.api.param.ProxyConfiguration;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.CallDefinition;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.ServiceDefinition;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.SoapCallException;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.SoapClient;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassInnerType;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexRestInvocation;
import org.mule.extension.salesforce.internal.service.connection.ProxyAuthenticator;
import org.mule.runtime.extension.api.exception.ModuleException;

public class ApexClient {

  /**
   * Prefix given to ServiceDefinition for the QNames that SalesForceHeaderBuilder writes into the
   * SOAP header.
   */
  private static final String HEADER_NAMESPACE_PREFIX = "soap";

  /**
   * Static, so it is shared by every instance, because the ProxySelector default it guards is
   * JVM-wide.
   */
  private static final Object PROXY_LOCK = new Object();

  private final ProxyConfiguration proxyConfiguration;
  private final Integer connectionTimeout;
  /**
   * Not final: setSessionId replaces it, and each later SOAP or REST call reads the current value.
   */
  private String sessionId;
  private String basePath;

  public ApexClient(ProxyConfiguration proxyConfiguration, Integer connectionTimeout, String basePath, String sessionId) {
    this.proxyConfiguration = proxyConfiguration;
    this.connectionTimeout = connectionTimeout;
    this.basePath = basePath;
    this.sessionId = sessionId;
  }

  @SuppressWarnings("unchecked")
  private void processInput(Map<String, Object> input, Map<String, String> inputParameters) throws SalesforceException {
    for (Map.Entry<String, String> entry : inputParameters.entrySet()) {
      String type = entry.getValue();
      ApexClassInnerType parse = ApexClassInnerType.parse(type);
      Object processed = processElement(input.get(entry.getKey()), parse);
      input.put(entry.getKey(), processed);
    }
  }

  @SuppressWarnings("unchecked")
  Object processElement(Object input, ApexClassInnerType type) throws SalesforceException {
    Object result = input;
    ApexClassInnerType innerType = ApexClassInnerType.parse(type.getGenericType());
    if (type.isList() && input != null) {
      List<Object> resultList = new ArrayList<>();
      List<Object> list = (List<Object>) input;

      for (Object element : list) {
        Object processed = processElement(element, innerType);
        resultList.add(processed);
      }
      result = resultList;
    }
    if (type.isMap() && input != null) {
      Map<String, Object> resultMap = new HashMap<>();
      List<Map<String, Object>> list = (List<Map<String, Object>>) input;

      for (Map<String, Object> element : list) {
        // If two entries share a key, the later one overwrites the earlier one in resultMap.
        String key = (String) element.get("key");
        Object value = element.get("value");
        // Nested lists and maps both arrive as lists (a map as its list of entries).
        if (value instanceof List) {
          Object processed = processElement(value, innerType);
          resultMap.put(key, processed);
        } else {
          resultMap.put(key, value);
        }
      }

      result = resultMap;
    }
    return result;
  }

  /**
   * Builds a fresh SoapClient for each call, so timeouts and headers never leak between calls. The
   * connection timeout is applied only when it is non-null, and the read timeout only when its
   * parameters are non-null.
   */
  public InputStream invokeSoapMethod(String type, InputStream input, Map<String, Object> apexHeaders,
                                      ReadTimeoutParams readTimeout)
      throws SoapCallException {

    CallDefinition callDefinition = CallDefinition.parseDatasenseKey(type);

    String endpointPath = callDefinition.getEndpointPath();
    // Service and port names are the endpoint path plus a suffix; for example, the path "Acct"
    // gives "Acct_Service" and "Acct_Port".
    String namespace = "http://soap.sforce.com/schemas/class/" + endpointPath + "/";

    String serviceName = endpointPath + "_Service";
    String portName = endpointPath + "_Port";

    ServiceDefinition serviceDefinition =
        ServiceDefinition.create(namespace, serviceName, portName, this.getSoapBasePath(), HEADER_NAMESPACE_PREFIX);

    SoapClient soapClient = SoapClient.create(serviceDefinition);

    // The builder's constructor rejects a null or empty session id, so the call fails here before
    // any network work happens.
    SalesForceHeaderBuilder headers = new SalesForceHeaderBuilder(this.getSessionId(), apexHeaders);

    soapClient.setSoapHeaderBuilder(headers);

    if (connectionTimeout != null) {
      soapClient.setConnectionTimeout(connectionTimeout);
    }

    if (readTimeout != null) {
      // Converted to milliseconds; for example, 2 MINUTES becomes 120000.
      soapClient.setReadTimeout((int) readTimeout.getReadTimeoutUnit().toMillis(readTimeout.getReadTimeout()));
    }

    // The class endpoint is the SOAP base path followed by the endpoint path, so a base "X" and
    // the path "Acct" give "X/services/Soap/class/Acct". The proxy map keys on exactly this URI.
    String endpointAddress = this.getSoapBasePath() + endpointPath;

    // The JVM-wide default selector is captured here so it can be restored once the call finishes.
    // Calls take turns, so one call never restores or keeps another call's selector.
    synchronized (PROXY_LOCK) {
      ProxySelector previousProxySelector = ProxySelector.getDefault();
      try {

        // The selector maps only this endpoint URI to an HTTP proxy at the configured host and
        // port.
        if (proxyConfiguration != null) {
          URI uri = new URI(endpointAddress);
          Proxy proxy =
              new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfiguration.getHost(), proxyConfiguration.getPort()));
          Map<URI, Proxy> proxyByURI = new HashMap<>();
          proxyByURI.put(uri, proxy);
          SalesforceProxySelector salesforceProxySelector = new SalesforceProxySelector(proxyByURI);
          ProxySelector.setDefault(salesforceProxySelector);

          // A proxy authenticator is installed only when both the username and the password are
          // non-null.
          if (proxyConfiguration.getUsername() != null && proxyConfiguration.getPassword() != null) {
            Authenticator.setDefault(new ProxyAuthenticator(proxyConfiguration));
          }
        }

      } catch (URISyntaxException e) {
        // A malformed endpoint address is rethrown before any selector has been installed, so
        // nothing needs restoring at this point.
        throw new SalesforceException(e.getMessage(), e);
      }
      try {
        // Invoked while the lock is still held, so the swapped selector stays in effect for the
        // whole request. The finally block then restores the previous selector even when invoke
        // throws.
        return soapClient.invoke(callDefinition, input);
      } finally {
        ProxySelector.setDefault(previousProxySelector);
      }
    }

  }

  /**
   * Uses only the first method name of the class type to pick the request type, output type and
   * input parameter types. The caller's input map is modified in place by processInput before it
   * is sent.
   */
  public Map<String, Object> invokeRestMethod(ForceWSCConnection connection, ApexClassType apexClass,
                                              Map<String, Object> input, ApexRequestHeaders requestHeadersReference,
                                              Map<String, String> queryParameters, ReadTimeoutParams readTimeout,
                                              boolean sendNullValues) {

    String resourceUrl = apexClass.getResourceUrl();
    String methodName = apexClass.getMethodNames().get(0);
    String requestType = apexClass.getMethodRequestTypes().get(methodName);
    ApexClassInnerType outputType = apexClass.getMethodOutputType().get(methodName);

    // prepare input
    Map<String, Map<String, String>> methodInputTypes = apexClass.getMethodInputTypes();

    processInput(input, methodInputTypes.get(methodName));

    ApexRestInvocation result = new ApexRestInvocation(connection, readTimeout);
    result.setSessionId(this.getSessionId());

    // A missing resource URL is reported as a CONNECTIVITY ModuleException.
    if (resourceUrl == null) {
      throw new ModuleException("Resource URL could not be read!", SalesforceErrorType.CONNECTIVITY);
    }

    result.setServiceRelativePath(resourceUrl);
    result.setBasePath(getRestBasePath());

    result.setQueryParameters(queryParameters);
    result.setInputData(input);
    result.setRequestType(requestType);
    result.setMethodName(methodName);
    result.setOutputType(outputType);
    result.setRequestHeaders(requestHeadersReference);

    return result.invokeApexRest(sendNullValues);
  }

  /**
   * Unlike invokeRestMethod, this skips processInput entirely. The list body is serialized to a
   * JSON array with Gson and passed on as a raw string.
   */
  public Map<String, Object> invokeRestMethodForListBody(ForceWSCConnection connection, ApexClassType apexClass,
                                                         List<Map<String, Object>> input, ApexRequestHeaders requestHeadersReference,
                                                         Map<String, String> queryParameters, ReadTimeoutParams readTimeout,
                                                         boolean sendNullValues) {

    String resourceUrl = apexClass.getResourceUrl();
    String methodName = apexClass.getMethodNames().get(0);
    String requestType = apexClass.getMethodRequestTypes().get(methodName);
    ApexClassInnerType outputType = apexClass.getMethodOutputType().get(methodName);

    // prepare input
    Gson gson = new Gson();
    String jsonBody = gson.toJson(input);

    ApexRestInvocation result = new ApexRestInvocation(connection, readTimeout);
    result.setSessionId(this.getSessionId());

    if (resourceUrl == null) {
      throw new ModuleException("Resource URL could not be read!", SalesforceErrorType.CONNECTIVITY);
    }

    result.setServiceRelativePath(resourceUrl);
    result.setBasePath(getRestBasePath());

    result.setQueryParameters(queryParameters);
    result.setInputDataAsString(jsonBody);
    result.setRequestType(requestType);
    result.setMethodName(methodName);
    result.setOutputType(outputType);
    result.setRequestHeaders(requestHeadersReference);

    return result.invokeApexRest(sendNullValues);
  }

  public String getSoapBasePath() {
    // For example, basePath "X" yields "X/services/Soap/class/". getRestBasePath follows the same
    // pattern with "/services/apexrest/".
    return this.basePath + "/services/Soap/class/";
  }

  public String getRestBasePath() {
    return this.basePath + "/services/apexrest/";
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getBasePath() {
    return basePath;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }
}
