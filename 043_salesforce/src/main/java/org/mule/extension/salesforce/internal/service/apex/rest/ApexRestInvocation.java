/*
 * Sends one call to an Apex REST endpoint over the connection and returns the answer as a map. A
 * caller fills the session id, base path, relative path and, as needed, the query parameters,
 * input, request type, output type and headers through the setters, then calls invokeApexRest.
 * Nothing checks that the required setters ran first. The JSON body comes from the raw string when
 * one is set, else from the input map. It is sent only for methods other than GET and DELETE.
 */
package org.mule.extension.salesforce.internal.service.apex.rest;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.core.ApexRequestHeaders;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * One call of an Apex REST method: the request is sent as JSON with the session as bearer token, and the JSON answer is
 * returned as a map (an answer that is no JSON object comes under the key "output").
 */
public class ApexRestInvocation {

  private static final String OUTPUT = "output";

  private final ForceWSCConnection connection;
  private final ReadTimeoutParams readTimeout;
  private String sessionId;
  private String basePath;
  private String serviceRelativePath;
  private Map<String, String> queryParameters;
  private Map<String, Object> inputData;
  private String inputDataAsString;
  private String requestType;
  private String methodName;
  private ApexClassInnerType outputType;
  private ApexRequestHeaders requestHeaders;

  public ApexRestInvocation(ForceWSCConnection connection, ReadTimeoutParams readTimeout) {
    this.connection = connection;
    this.readTimeout = readTimeout;
  }

  public Map<String, Object> invokeApexRest(boolean sendNullValues) {
    // A null request type means POST. Any other value is upper-cased first, so "patch" works. A
    // value that names no HttpConstants.Method makes valueOf throw IllegalArgumentException.
    HttpConstants.Method method = HttpConstants.Method.valueOf(requestType == null ? "POST" : requestType.toUpperCase());
    // The two parts are joined as they are, with no separator added, so one of them has to carry
    // the slash.
    String uri = basePath + serviceRelativePath;
    if (queryParameters != null && !queryParameters.isEmpty()) {
      // Keys and values are URL-encoded in UTF-8 and joined by "&". For example, {q: "a b", n:
      // "1"} gives "?q=a+b&n=1" (the entry order follows the map).
      uri += "?" + queryParameters.entrySet().stream()
          .map(e -> URLEncoder.encode(e.getKey(), UTF_8) + "=" + URLEncoder.encode(String.valueOf(e.getValue()), UTF_8))
          .collect(Collectors.joining("&"));
    }
    Map<String, String> headers = new HashMap<>();
    if (requestHeaders != null && requestHeaders.getHeaders() != null) {
      headers.putAll(requestHeaders.getHeaders());
    }
    // These are written after the caller's headers, so they replace caller entries with exactly
    // these names. Names that differ only in case stay alongside them.
    headers.put("Authorization", "Bearer " + sessionId);
    headers.put("Content-Type", "application/json");
    Map<String, String> cookies = requestHeaders != null ? requestHeaders.getCookies() : null;

    // The same Gson writes the body and reads the answer. With sendNullValues, null map entries
    // are written as JSON null instead of being left out.
    Gson gson = sendNullValues ? new GsonBuilder().serializeNulls().create() : new Gson();
    InputStream body = null;
    if (method != HttpConstants.Method.GET && method != HttpConstants.Method.DELETE) {
      // A raw string body wins over the map. With neither set, "{}" is sent.
      String json = inputDataAsString != null ? inputDataAsString : gson.toJson(inputData == null ? Collections.emptyMap() : inputData);
      body = new ByteArrayInputStream(json.getBytes(UTF_8));
    }
    HttpResponse response = connection.send(uri, method, body, headers, cookies, readTimeout);
    String answer = response.getEntity() == null ? "" : IOUtils.toString(response.getEntity().getContent(), UTF_8);
    // A missing or blank answer gives an empty map, never null.
    if (answer.isBlank()) {
      return Collections.emptyMap();
    }
    // Without an output type, Gson parses generically: a JSON object becomes a map and is returned
    // as is. An array or a primitive is wrapped below, for example "42" gives {"output": 42.0}.
    Object output = gson.fromJson(answer, outputType != null ? outputType.getTypeToken() : (Type) Object.class);
    if (output instanceof Map) {
      return (Map<String, Object>) output;
    }
    return Collections.singletonMap(OUTPUT, output);
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public void setServiceRelativePath(String serviceRelativePath) {
    this.serviceRelativePath = serviceRelativePath;
  }

  public void setQueryParameters(Map<String, String> queryParameters) {
    this.queryParameters = queryParameters;
  }

  public void setInputData(Map<String, Object> inputData) {
    this.inputData = inputData;
  }

  public void setInputDataAsString(String inputDataAsString) {
    this.inputDataAsString = inputDataAsString;
  }

  public void setRequestType(String requestType) {
    this.requestType = requestType;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public void setOutputType(ApexClassInnerType outputType) {
    this.outputType = outputType;
  }

  public void setRequestHeaders(ApexRequestHeaders requestHeaders) {
    this.requestHeaders = requestHeaders;
  }
}
