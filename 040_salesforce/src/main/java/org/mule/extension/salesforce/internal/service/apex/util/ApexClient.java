/*
 * Sends calls to Apex classes over SOAP or REST using one set of connection settings: base path,
 * session id, proxy and timeouts. The SOAP path turns a DataSense key into a CallDefinition and
 * builds a SoapClient whose headers carry the session id. It then invokes that client while a
 * proxy selector for the endpoint is installed JVM-wide. The REST path reads the method's request
 * type, output type and input types from an ApexClassType, converts the input values in place and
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
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.CallDefinition;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.ServiceDefinition;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.SoapCallException;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.SoapClient;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassInnerType;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexRestInvocation;
import org.mule.extension.salesforce.internal.service.connection.ProxyAuthenticator;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

public class ApexClient {

    private static final String HEADER_NAMESPACE_PREFIX = "soap";
    /**
     * Static, so all ApexClient instances share it; the default ProxySelector it guards is
     * JVM-wide, so a per-instance lock would let two clients swap selectors at the same time.
     */
    private static final Object PROXY_LOCK = new Object();
    /**
     * Unlike the proxy and timeout settings, sessionId and basePath can change after construction;
     * both invoke methods read them through the getters at call time, so a new value applies to
     * the next call.
     */
    private String sessionId;
    private String basePath;
    private final String proxyHost;
    private final Integer proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;
    private final Integer connectionTimeout;
    private final Integer readTimeout;

    public ApexClient(final String proxyHost, final Integer proxyPort, final String proxyUsername,
                      final String proxyPassword, final Integer connectionTimeout,
                      final Integer readTimeout, final String basePath,
                      String sessionId)
    {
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
     * Each declared parameter's type string is parsed, and the value under the same key in the
     * caller's map is replaced by processElement's result. A declared key absent from input is put
     * back with a null value; undeclared keys in input stay untouched.
     */
    private void processInput(final Map<String, Object> input, final Map<String, String> inputParameters) throws SalesforceException {

        for (String key : inputParameters.keySet())
        {
            String type = inputParameters.get(key);

            ApexClassInnerType parse = ApexClassInnerType.parse(type);
            Object processed = processElement(input.get(key), parse);
            input.put(key, processed);
        }
    }

    /**
     * Lists are rebuilt element by element with the inner type and maps are rebuilt from key/value
     * entry lists; any other value, including null, is returned as given.
     */
    Object processElement(final Object input, final ApexClassInnerType type) throws SalesforceException{
        Object result = input;

        // Parsed once and reused for every element or entry, so a nested value is handled by
        // recursing one generic level at a time.
        ApexClassInnerType innerType = ApexClassInnerType.parse(type.getGenericType());

        if (type.isList() && input != null){
            List<Object> resultList = new ArrayList<>();
            // A list type whose input is not a List fails here with ClassCastException.
            List<Object> list = (List<Object>) input;
            for(Object element: list){
                Object processed = processElement(element, innerType);
                resultList.add(processed);
            }
            result = resultList;
        }

        if (type.isMap() && input != null) {
            // Map entries arrive as a list of key/value pairs
            Map<String, Object> resultMap = new HashMap<>();
            // For example, entries [{key=a, value=1}, {key=b, value=[x]}] give a map with a=1, and
            // b holds [x] after it passes through processElement with the inner type.
            List<Map<String, Object>> list = (List<Map<String, Object>>) input;

            for (Map<String, Object> element : list) {
                String key = (String) element.get("key");
                Object value = element.get("value");

                // Only list values (lists, or maps as entry lists) are converted further; scalar
                // values are stored as they are. When keys repeat, the later entry wins.
                if (value instanceof List)
                {
                    Object processed = processElement(value, innerType);
                    resultMap.put(key, processed);
                }
                else
                {
                    resultMap.put(key, value);
                }
            }

            result = resultMap;
        }
        return result;
    }

    public XMLStreamReader invokeSoapMethod(String type, XMLStreamReader input) throws SoapCallException, SalesforceException {
        // The DataSense key supplies the endpoint path and is passed on to invoke.
        CallDefinition callDefinition = CallDefinition.parseDatasenseKey(type);
		String endpointPath = callDefinition.getEndpointPath();
		
		// For an endpoint path of Orders, the namespace ends in class/Orders/ and the names become
		// Orders_Service and Orders_Port.
		String namespace = "http://soap.sforce.com/schemas/class/" + endpointPath + "/";
        String serviceName = endpointPath + "_Service";
        String portName = endpointPath + "_Port";

        ServiceDefinition serviceDefinition = ServiceDefinition.create(namespace, serviceName, portName, getSoapBasePath(), HEADER_NAMESPACE_PREFIX);

        SoapClient soapClient = SoapClient.create(serviceDefinition);
        
        SalesForceHeaderBuilder headers = new SalesForceHeaderBuilder(getSessionId());
        
        soapClient.setSoapHeaderBuilder(headers);

		// A null timeout leaves the SoapClient's own setting in place.
		if (connectionTimeout != null)
		{
			soapClient.setConnectionTimeout(connectionTimeout);
		}
		if (readTimeout != null)
		{
			soapClient.setReadTimeout(readTimeout);
		}

		// Built from the same SOAP base path as the ServiceDefinition; prepareProxy registers the
		// proxy under exactly this URI.
		String endpointAddress = getSoapBasePath() + endpointPath;
		XMLStreamReader result = null;
		// prepareProxy replaces the JVM-wide default ProxySelector, so every connection opened in
		// the meantime sees it. The finally block puts the previous selector back even when invoke
		// throws.
		// Calls take turns, so one call never restores or keeps another call's selector.
		synchronized (PROXY_LOCK)
		{
			ProxySelector previousSelector = prepareProxy(endpointAddress);

			try
			{
				result = soapClient.invoke(callDefinition, input);
			}
			finally
			{
				revertProxy(previousSelector);
			}
		}
		
		return result;
	}

	/**
	 * Reverts the proxy to the previous Proxy selector, as it was before the
	 * execution of the method.
	 * 
	 * @param proxySelector
	 */
	private void revertProxy(final ProxySelector proxySelector)
	{
		// When no proxy was configured, this sets back the selector that was already in place.
		ProxySelector.setDefault(proxySelector);
	}

	/**
	 * If a proxy is provided it is also used here.
	 * 
	 * @return previous proxy
	 */
	private ProxySelector prepareProxy(final String endpointAddress) throws SalesforceException
	{
		// Setup the Proxy
		ProxySelector previousProxySelector = ProxySelector.getDefault();
		try
		{
			// Without a non-empty proxy host no global state changes and the current selector is
			// simply returned.
			if ((proxyHost != null) && (!proxyHost.isEmpty()))
			{
				URI uri = new URI(endpointAddress);
				// The Integer port is unboxed for InetSocketAddress, so a proxy host needs a
				// non-null proxy port.
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				Map<URI, Proxy> proxyByURI = new HashMap<URI, Proxy>();
				// The map holds one entry keyed by the endpoint URI; SalesforceProxySelector
				// decides what other URIs get.
				proxyByURI.put(uri, proxy);
				SalesforceProxySelector salesforceProxySelector = new SalesforceProxySelector(proxyByURI);
				ProxySelector.setDefault(salesforceProxySelector);
				// Credentials are installed only when both username and password are set. The
				// default Authenticator is JVM-wide and revertProxy resets only the selector, so
				// it stays installed after the call.
				if ((proxyUsername != null) && (proxyPassword != null))
				{
					ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator(proxyUsername, proxyPassword);
					Authenticator.setDefault(proxyAuthenticator);
				}
			}
			return previousProxySelector;
		}
		catch(URISyntaxException e)
		{
			// The URI is parsed before setDefault, so a malformed address fails with
			// UNKNOWN_EXCEPTION while the selector is still unchanged.
			throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, e.getMessage(), e);
		}
		
	}
	
	/**
	 * methodName keys every lookup on apexClass. The input map is changed in place, so the caller
	 * sees converted values after the call.
	 */
	public Map<String, Object> invokeRestMethod(final String methodName, final ApexClassType apexClass, final Map<String, Object> input,
												final ApexRequestHeaders requestHeadersReference,
                                                final Map<String, String> queryParameters) throws SalesforceException {

        String resourceUrl = apexClass.getResourceUrl();
        String requestType = (String) apexClass.getMethodRequestTypes().get(methodName);
        ApexClassInnerType outputType = (ApexClassInnerType) apexClass.getMethodOutputType().get(methodName);
        Map<String, Map<String, String>> methodInputTypes = apexClass.getMethodInputTypes();
        processInput(input, methodInputTypes.get(methodName));

        ApexRestInvocation result = new ApexRestInvocation();
		result.setSessionId(getSessionId());
        // This check runs after processInput, so the input map is already converted when it
        // throws.
        if(resourceUrl == null){
            throw new SalesforceException("ApexClient is not able to " +
                                            "set the RestResourceUrl as it was unable to read it!");
        }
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

        // This path passes the proxy settings to ApexRestInvocation and does not touch the default
        // ProxySelector.
        return result.invokeApexRest();
    }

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
    
    public void setBasePath(String basePath){
        this.basePath = basePath;
    }
}
