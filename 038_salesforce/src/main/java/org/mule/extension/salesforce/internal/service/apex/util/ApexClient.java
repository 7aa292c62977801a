package org.mule.extension.salesforce.internal.service.apex.util;

import com.google.gson.Gson;
import com.sforce.soap.partner.StatusCode;

import java.io.IOException;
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
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.CallDefinition;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.ServiceDefinition;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.SoapCallException;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.SoapClient;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassInnerType;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexRestInvocation;
import org.mule.extension.salesforce.internal.service.connection.ProxyAuthenticator;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Invokes Apex classes exposed as REST and SOAP services.
 */
public class ApexClient {

	private static final String HEADER_NAMESPACE_PREFIX = "soap"; 

	private final ProxySettingsParams proxyParams;
	private final Integer connectionTimeout;
	private final Integer readTimeout;
	private String sessionId;
	private String basePath;
	private SoapClient soapClient;

	public ApexClient(ProxySettingsParams proxyParams, Integer connectionTimeout, Integer readTimeout, String basePath,
			String sessionId) {
		this.proxyParams = proxyParams;
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
		this.basePath = basePath;
		this.sessionId = sessionId;
	}

	/**
	 * Narrows down dynamic typed parameters (Map) to a real known type. Also creates
	 * List<> and Map<> objects recursively by calling processElement.
	 * 
	 * @param input Map of input paramenters for the request received by the body of the service
	 * @param inputParameters Map key is the parameter's name and the value its type
	 * @throws SalesforceException if platform catches an exception while trying to handle input parameters
	 */
	private void processInput(Map<String, Object> input, Map<String, String> inputParameters) throws SalesforceException {
		// Mutates the caller's map in place: each declared parameter's value is replaced by its
		// narrowed form. A declared parameter absent from input is put back with a null value when
		// its type is neither List nor Map.
		for (String key : inputParameters.keySet()) {
			String type = inputParameters.get(key);
			ApexClassInnerType parse = ApexClassInnerType.parse(type);
			Object processed = processElement(input.get(key), parse);
			input.put(key, processed);
		}
	}

	/**
	 * Narrows down dynamic typed parameters (Map) to a real known type. Lists are processed element by element and
	 * maps are built from lists of key/value entries.
	 * 
	 * @param input the first element of map, map entries, list or map value
	 * @param type definition of the input arguments of the method for the parameter that is being analyzed
	 * @throws SalesforceException
	 */
	Object processElement(Object input, ApexClassInnerType type) throws SalesforceException {
		Object result = input;

		// Parsed on every call, even for scalar types, because the List and Map branches both need
		// the element type.
		ApexClassInnerType innerType = ApexClassInnerType.parse(type.getGenericType());

		if(type.isList())
		{
			List<Object> resultList = new ArrayList<>();
			// Input must be a List here; each element is narrowed with the element type into a new
			// list.
			List<Object> list = (List<Object>)input;
			for (Object element : list) {
				Object processed = processElement(element, innerType);
				resultList.add(processed);
			}
			result = resultList;
		}

		if(type.isMap())
		{
			Map<String, Object> resultMap = new HashMap<>();
			// A Map parameter arrives as a list of entries with "key" and "value" fields. Example:
			// [{key: a, value: 1}] becomes {a=1}. Duplicate keys keep the last value.
			List<Map<String, Object>> list = (List<Map<String, Object>>)input;
			for (Map<String, Object> element : list) {
				String key = (String) element.get("key");
				Object value = element.get("value");
				// Only Map values are narrowed further; scalar values are stored as they are.
				if(value instanceof Map) {
					Object processed = processElement(value, innerType);
					resultMap.put(key, processed);	
				} else {
					resultMap.put(key, value);
				}
			}
			result  = resultMap;
		}

		return result;
	}

	/**
	 * Invokes a SOAP operation with the method specified as parameter.
	 * 
	 * @param operation line to call the desired SOAP operation
	 * @param inputStream of an XML element containing the soap operation to be invoked and its input parameters
	 * @return InputStream of an XML element with the SOAP response body of the invoked SOAP operation
	 * @throws SoapCallException
	 */
	public InputStream invokeSoapMethod(String operation, InputStream inputStream) throws SoapCallException {
		CallDefinition callDefinition = CallDefinition.parseDatasenseKey(operation);
		String endpointPath = callDefinition.getEndpointPath();
		// All three names derive from the endpoint path. Example: path Orders gives service
		// Orders_Service, port Orders_Port, and the class-schema namespace ending in Orders/.
		String namespace = "http://soap.sforce.com/schemas/class/" + endpointPath + "/";
		String serviceName = endpointPath + "_Service"; 
		String portName = endpointPath + "_Port";
		ServiceDefinition serviceDefinition = ServiceDefinition.create(namespace, serviceName, portName, getSoapBasePath(), HEADER_NAMESPACE_PREFIX);
		// Each call builds a new client and stores it in the field, replacing the previous one.
		soapClient = SoapClient.create(serviceDefinition);
		SalesForceHeaderBuilder headers = new SalesForceHeaderBuilder(getSessionId());
		soapClient.setSoapHeaderBuilder(headers);
		// Null timeouts leave the SoapClient's own values in place.
		if(connectionTimeout != null) {
			soapClient.setConnectionTimeout(connectionTimeout);
		}
		if(readTimeout != null) {
			soapClient.setReadTimeout(readTimeout);
		}

		String endpointAddress = getSoapBasePath() + endpointPath;
		// Changes the JVM-wide default ProxySelector, so it is restored in finally even when
		// invoke throws; other threads see the change until then.
		ProxySelector previousSelector = prepareProxy(endpointAddress);
		InputStream response = null;

		try {
			response = soapClient.invoke(callDefinition, inputStream);
		} finally {
			revertProxy(previousSelector);
		}

		return response;
	}

	/**
	 * Revert to previous proxy, this method reverts to the previous proxy.
	 * Even if there is exception we need to revert to previous selector. 
	 * 
	 * @param proxySelector
	 */
	private void revertProxy(ProxySelector proxySelector) {
		ProxySelector.setDefault(proxySelector);
	}

	/**
	 * Set default Salesforce proxy
	 * 
	 * @param endpointAddress
	 * @return the proxy selector that was the default before this call
	 * @throws SalesforceException
	 */
	private ProxySelector prepareProxy(String endpointAddress) throws SalesforceException {

		ProxySelector previousProxySelector = ProxySelector.getDefault();
		try {
			// Without a proxy host nothing is changed and the current selector is returned, so the
			// later restore sets the same selector back.
			if (proxyParams.getProxyHost() != null && !proxyParams.getProxyHost().isEmpty()) {

				URI uri = new URI(endpointAddress);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyParams.getProxyHost(), 
						proxyParams.getProxyPort()));

				// Only this exact endpoint URI is mapped to the proxy.
				Map<URI, Proxy> proxyByURI = new HashMap<>();
				proxyByURI.put(uri, proxy);

				SalesforceProxySelector salesforceProxySelector = new SalesforceProxySelector(proxyByURI);

				ProxySelector.setDefault(salesforceProxySelector);

				if (proxyParams.getProxyUsername() != null && proxyParams.getProxyPassword() != null) {
					// The default Authenticator is process-wide and is installed only when both
					// username and password are non-null.
					Authenticator.setDefault(new ProxyAuthenticator(proxyParams));
				}

			}
		} catch (URISyntaxException e) {
			// A malformed endpoint address surfaces as UNKNOWN_EXCEPTION.
			throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, e.getMessage(), e);
		}

		return previousProxySelector;
	}

	/**
	 * Invokes a REST operation.
	 * 
	 * @param methodName java method to be invoked
	 * @param apexClass
	 * @param input map with the body to pass to the operation
	 * @param requestHeadersReference object associated to platform collecting request header information
	 * @param queryParameters map used to build the value of uri param
	 * @return Map object with the result of the REST operation applied to received data.
	 * @throws SalesforceException if the system returns an unsuccessful response
	 * @throws IOException if API invocation returns malformed messages
	 */
	public Map<String, Object> invokeRestMethod(String methodName, ApexClassType apexClass, 
			Map<String, Object> input, ApexRequestHeaders requestHeadersReference, Map<String, String> queryParameters) 
					throws SalesforceException, IOException {
		String resourceUrl = apexClass.getResourceUrl();
		// Request type, output type and input types are looked up by method name; an unknown name
		// yields null.
		String requestType = apexClass.getMethodRequestTypes().get(methodName);
		ApexClassInnerType outputType = apexClass.getMethodOutputType().get(methodName);
		Map<String, Map<String, String>> methodInputTypes = apexClass.getMethodInputTypes();

		// Runs before the invocation is built because it rewrites input, the map that is later
		// sent as the body.
		processInput(input, methodInputTypes.get(methodName));

		ApexRestInvocation result = new ApexRestInvocation();
		result.setSessionId(getSessionId());
		if (resourceUrl != null) {
			result.setServiceRelativePath(resourceUrl);
		} else {
			// Fails before any request is sent when the class has no resource URL.
			throw new SalesforceException("ApexClient is not able to set the RestResourceUrl as it was "
					+ "unable to read it!");
		}
		result.setBasePath(getRestBasePath());
		result.setQueryParameters(queryParameters);
		result.setInputData(input);
		result.setRequestType(requestType);
		result.setMethodName(methodName);
		result.setOutputType(outputType);
		result.setRequestHeaders(requestHeadersReference);
		result.setProxyHost(proxyParams.getProxyHost());
		result.setProxyPort(proxyParams.getProxyPort());
		result.setProxyUsername(proxyParams.getProxyUsername());
		result.setProxyPassword(proxyParams.getProxyPassword());
		result.setConnectionTimeout(connectionTimeout);
		result.setReadTimeout(readTimeout);

		return result.invokeApexRest();
	}

	/**
	 * Invokes a REST operation for list body.
	 * 
	 * @param methodName java method to be invoked
	 * @param apexClass
	 * @param input list with the body to pass to the operation
	 * @param requestHeadersReference object associated to platform collecting request header information
	 * @param queryParameters map used to build the value of uri param
	 * @return Map object with the result of the REST operation applied to received data.
	 * @throws SalesforceException if the system returns an unsuccessful response
	 * @throws IOException if API invocation returns malformed messages
	 */
	public Map<String, Object> invokeRestMethodForListBody(String methodName, ApexClassType apexClass, 
			List<Map<String, Object>> input, ApexRequestHeaders requestHeadersReference, Map<String, String> queryParameters) 
					throws SalesforceException, IOException {
		String resourceUrl = apexClass.getResourceUrl();
		String requestType = apexClass.getMethodRequestTypes().get(methodName);
		ApexClassInnerType outputType = apexClass.getMethodOutputType().get(methodName);

		// Serialized as given; list bodies skip the type narrowing that processInput applies to
		// map bodies.
		String jsonBody = new Gson().toJson(input);

		ApexRestInvocation result = new ApexRestInvocation();
		result.setSessionId(getSessionId());
		if (resourceUrl != null) {
			result.setServiceRelativePath(resourceUrl);
		} else {
			throw new SalesforceException("ApexClient is not able to set the RestResourceUrl as it was "
					+ "unable to read it!");
		}
		result.setBasePath(getRestBasePath());
		result.setQueryParameters(queryParameters);
		result.setInputDataAsString(jsonBody);
		result.setRequestType(requestType);
		result.setMethodName(methodName);
		result.setOutputType(outputType);
		result.setRequestHeaders(requestHeadersReference);
		result.setProxyHost(proxyParams.getProxyHost());
		result.setProxyPort(proxyParams.getProxyPort());
		result.setProxyUsername(proxyParams.getProxyUsername());
		result.setProxyPassword(proxyParams.getProxyPassword());
		result.setConnectionTimeout(connectionTimeout);
		result.setReadTimeout(readTimeout);

		return result.invokeApexRest();
	}

	public String getSoapBasePath() {
		// basePath is concatenated directly, so a trailing slash yields a double slash. Example:
		// base B gives B/services/Soap/class/.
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

	public ProxySettingsParams getProxyParams() {
		return proxyParams;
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
