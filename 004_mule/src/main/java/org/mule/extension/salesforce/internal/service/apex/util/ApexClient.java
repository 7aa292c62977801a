/*
 * Calls custom Apex code on a Salesforce instance over SOAP or REST, using a session id and base
 * path plus proxy and timeout settings fixed at construction. invokeSoapMethod builds a SoapClient
 * from a parsed call key and runs it while a JVM-wide proxy selector is swapped in and back out
 * under a shared lock. invokeRestMethod looks up the method's request type, output type and
 * declared input types, rewrites list and map inputs through processInput and processElement, and
 * hands everything to an ApexRestInvocation.
 */
package org.mule.extension.salesforce.internal.service.apex.util;

import com.sforce.soap.partner.StatusCode;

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

import javax.xml.stream.XMLStreamReader;

import org.mule.extension.salesforce.api.core.ApexRequestHeaders;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassInnerType;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexRestInvocation;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.ProxyAuthenticator;
import org.mule.modules.salesforce.SalesforceProxySelector;
import org.mule.modules.salesforce.header.SalesForceHeaderBuilder;
import org.mule.modules.wsdl.runtime.CallDefinition;
import org.mule.modules.wsdl.runtime.ServiceDefinition;
import org.mule.modules.wsdl.runtime.SoapCallException;
import org.mule.modules.wsdl.runtime.SoapClient;

public class ApexClient {

    private static final String HEADER_NAMESPACE_PREFIX = "soap";

    /**
     * Static, so every ApexClient in the class loader shares it. It keeps one call's proxy swap
     * from interleaving with another's, since ProxySelector.setDefault affects the whole JVM.
     */
    private static final Object PROXY_LOCK = new Object();

    /**
     * Mutable, unlike the proxy and timeout fields, so a new session or base path can be set
     * without building a new client. Both are read at each call.
     */
    private String sessionId;
    private String basePath;

    private final String proxyHost;
    private final Integer proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;
    private final Integer connectionTimeout;
    private final Integer readTimeout;

    public ApexClient(final String proxyHost, final Integer proxyPort, final String proxyUsername, final String proxyPassword,
                      final Integer connectionTimeout, final Integer readTimeout, final String basePath, String sessionId) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.basePath = basePath;
        this.sessionId = sessionId;
    }

  /**
   * Rewrites the caller's input map in place: for each declared parameter name, the value is
   * replaced by its processed form. A declared name missing from input is put back with a null
   * value.
   */
  private void processInput(final Map<String, Object> input, final Map<String, String> inputParameters) throws SalesforceException {

    for (String key : inputParameters.keySet()) {
      String type = inputParameters.get(key) ;
      ApexClassInnerType parse = ApexClassInnerType.parse(type);
      Object processed = processElement(input.get(key),parse);
      input.put(key,processed);
    }
  }

  /**
   * Lists are rebuilt element by element using the parsed generic type. Maps arrive as a list of
   * entries, each holding "key" and "value", so [{key=a, value=5}] becomes {a=5}. Any other input,
   * and null, is returned unchanged.
   */
  Object processElement(final Object input, final ApexClassInnerType type) throws SalesforceException {
    Object result = input;

    ApexClassInnerType innerType = ApexClassInnerType.parse(type.getGenericType());

    if (type.isList() && input != null) {
      List<Object> resultList = new ArrayList<>();
      List<Object> list = (List<Object>)input;
      for (Object element : list ) {
        Object processed = processElement(element,innerType);
        resultList.add(processed);
      }
      result = resultList;
    }

    if (type.isMap() && input != null) {
      Map<String,Object> resultMap = new HashMap<>();
      List<Map<String,Object>> list = (List<Map<String,Object>>)input;
      // Entries go into a HashMap, so a repeated key keeps the last entry's value and the entry
      // order is lost.
      for (Map<String,Object> element : list ) {
        String key = (String)element.get("key");
        Object value = element.get("value");
        // Only nested list values (lists, or maps as entry lists) are converted further. Scalars are stored as they are.
        if (value instanceof List) {
          Object processed = processElement(value,innerType);
          resultMap.put(key,processed);
        } else {
          resultMap.put(key,value);
        }
      }
      result = resultMap;
    }

    return result;
  }


  public XMLStreamReader invokeSoapMethod(String type,
                             XMLStreamReader input) throws SoapCallException, SalesforceException {
    CallDefinition callDefinition = CallDefinition.parseDatasenseKey(type);
    String endpointPath = callDefinition.getEndpointPath();
    // Names follow the endpoint path: for a path of MyService the service is MyService_Service and
    // the port is MyService_Port. The namespace is the fixed class schema prefix followed by
    // MyService and a slash.
    String namespace = "http://soap.sforce.com/schemas/class/" + endpointPath + "/";
    String serviceName = endpointPath + "_Service";
    String portName = endpointPath + "_Port";
    ServiceDefinition serviceDefinition = ServiceDefinition.create(namespace, serviceName, portName, getSoapBasePath(), HEADER_NAMESPACE_PREFIX);

    SoapClient soapClient = SoapClient.create(serviceDefinition);
    // The session id is read at each call, so a setSessionId made before the call takes effect
    // here.
    final SalesForceHeaderBuilder headers = new SalesForceHeaderBuilder(getSessionId());
    soapClient.setSoapHeaderBuilder(headers);

    if (connectionTimeout != null) {
      soapClient.setConnectionTimeout(connectionTimeout);
    }
    if (readTimeout != null) {
      soapClient.setReadTimeout(readTimeout);
    }

    String endpointAddress = getSoapBasePath() + endpointPath;
    XMLStreamReader result = null;
    // The proxy swap, the call and the restore all sit inside the lock. The finally block puts the
    // previous selector back even when invoke throws.
    synchronized (PROXY_LOCK) {
      ProxySelector previousSelector = prepareProxy(endpointAddress);
      try {
        result = soapClient.invoke(callDefinition, input);
      } finally {
        revertProxy(previousSelector);
      }
    }

    return result;

  }

  /**
   * Reset proxy to previous selector
   * @param proxySelector Previous proxy selector
   */
  private void revertProxy(final ProxySelector proxySelector) {
      ProxySelector.setDefault(proxySelector);
  }


  /**
   * Installs a JVM-wide default proxy selector (and authenticator, when credentials are set) for the given endpoint.
   * @param endpointAddress EndPoint address for connecting to Salesforce
   * @return Original proxy Selector
   * @throws SalesforceException Throws when the endpoint address is not a valid URI
   */
  private ProxySelector prepareProxy(final String endpointAddress) throws SalesforceException {

      // Captured before any change and returned even when no proxy host is set, so revertProxy
      // then simply reinstalls the same selector.
      ProxySelector previousProxySelector = ProxySelector.getDefault();

      try {

        if (proxyHost != null && !proxyHost.isEmpty()) {
          URI uri = new URI(endpointAddress);
          // The selector map holds only this one endpoint URI, mapped to the HTTP proxy; how other
          // URIs are routed is left to SalesforceProxySelector.
          Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
          Map<URI, Proxy> proxyByURI = new HashMap<>();
          proxyByURI.put(uri, proxy);
          SalesforceProxySelector salesforceProxySelector = new SalesforceProxySelector(proxyByURI);
          java.net.ProxySelector.setDefault(salesforceProxySelector);

          // The authenticator is installed only when both the username and the password are
          // non-null.
          if (proxyUsername != null && proxyPassword != null) {
            ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator(proxyUsername, proxyPassword);
            Authenticator.setDefault(proxyAuthenticator);
          }
        }
      } catch (URISyntaxException e) {
        throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, e.getMessage(), e);
      }
      return previousProxySelector;
  }

  public Map<String,Object> invokeRestMethod(final String methodName,
                             final ApexClassType apexClass,
                             final Map<String, Object> input,
                             final ApexRequestHeaders requestHeadersReference,
                             final Map<String,String> queryParameters) throws SalesforceException {

    String resourceUrl = apexClass.getResourceUrl();

    // All three lookups are keyed by methodName. The casts assume the ApexClassType maps hold a
    // String request type and an ApexClassInnerType output type.
    String requestType = (String) apexClass.getMethodRequestTypes().get(methodName);

    ApexClassInnerType outputType = (ApexClassInnerType) apexClass.getMethodOutputType().get(methodName);

    Map<String, Map<String, String>> methodInputTypes = apexClass.getMethodInputTypes();

    // Runs before the resource URL check below, so the caller's input map has already been
    // rewritten when that check throws.
    processInput(input,methodInputTypes.get(methodName));


    ApexRestInvocation result = new ApexRestInvocation();
    result.setSessionId(this.getSessionId());

    if (resourceUrl == null) {
      throw new SalesforceException("ApexClient is not able to set the RestResourceUrl as it was unable to read it!");
    }
    // The invocation gets the relative resource path and the REST base path separately, along with
    // this client's proxy and timeout settings, and invokeApexRest produces the returned map.
    result.setServiceRelativePath(resourceUrl);
    result.setBasePath(getRestBasePath());
    result.setQueryParameters(queryParameters);
    result.setInputData(input);
    result.setRequestType(requestType);
    result.setMethodName(methodName);
    result.setOutputType(outputType);
    result.setRequestHeaders(requestHeadersReference);
    result.setProxyHost(proxyHost);
    result.setProxyPort(proxyPort);
    result.setProxyUsername(proxyUsername);
    result.setProxyPassword(proxyPassword);
    result.setConnectionTimeout(connectionTimeout);
    result.setReadTimeout(readTimeout);
    return result.invokeApexRest();
  }


    /**
     * basePath is used as given and the suffix starts with a slash, so a base path X yields
     * X/services/Soap/class/, and a trailing slash on X would produce a double slash.
     */
    public String getSoapBasePath() {
        return basePath + "/services/Soap/class/";
    }

    public String getRestBasePath() {
        return basePath + "/services/apexrest/";
    }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

    public String getProxyHost() {
        return proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
}
