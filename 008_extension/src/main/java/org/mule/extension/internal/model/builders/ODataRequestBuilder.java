/*
 * Fluent builder for the request handed to the OData handler. Each with* setter only stores a
 * value, and build() combines them, deriving the base URI, request URI and protocol. Nothing is
 * checked before build(), and method and scheme must be set by then, since build() dereferences
 * both.
 */
package org.mule.extension.internal.model.builders;

import java.io.InputStream;
import java.util.Map;

import org.apache.olingo.commons.api.http.HttpMethod;
import org.mule.extension.api.constants.HttpScheme;
import org.mule.extension.internal.model.APIKitODataRequest;

/**
 * Builds the {@link APIKitODataRequest} for a request that the HTTP listener received: the base URI is the scheme, the
 * host and the listener path without its trailing "*" (so it ends with "/"); the OData path and query follow it.
 */
public class ODataRequestBuilder {

  private InputStream content;
  private Map<String, String> headers;
  private String method;
  private String rawODataPath;
  private String rawQueryPath;
  private HttpScheme scheme;
  private String host;
  private String listenerPath;
  private String correlationId;
  /**
   * A primitive, so it stays false unless set.
   */
  private boolean propagateCustomErrorsFromSubflow;

  public static ODataRequestBuilder builder() {
    return new ODataRequestBuilder();
  }

  public ODataRequestBuilder withContent(InputStream content) {
    this.content = content;
    return this;
  }

  public ODataRequestBuilder withHeaders(Map<String, String> headers) {
    this.headers = headers;
    return this;
  }

  public ODataRequestBuilder withMethod(String method) {
    this.method = method;
    return this;
  }

  public ODataRequestBuilder withRawODataPath(String rawODataPath) {
    this.rawODataPath = rawODataPath;
    return this;
  }

  public ODataRequestBuilder withRawQueryPath(String rawQueryPath) {
    this.rawQueryPath = rawQueryPath;
    return this;
  }

  public ODataRequestBuilder withScheme(HttpScheme scheme) {
    this.scheme = scheme;
    return this;
  }

  public ODataRequestBuilder withHost(String host) {
    this.host = host;
    return this;
  }

  public ODataRequestBuilder withListenerPath(String listenerPath) {
    this.listenerPath = listenerPath;
    return this;
  }

  public ODataRequestBuilder withCorrelationId(String correlationId) {
    this.correlationId = correlationId;
    return this;
  }

  public ODataRequestBuilder withPropagateCustomErrorsFromSubflow(boolean propagateCustomErrorsFromSubflow) {
    this.propagateCustomErrorsFromSubflow = propagateCustomErrorsFromSubflow;
    return this;
  }

  public APIKitODataRequest build() {
    APIKitODataRequest request = new APIKitODataRequest();
    // The name must match an Olingo HttpMethod constant exactly, such as "GET"; any other name
    // throws IllegalArgumentException.
    request.setMethod(HttpMethod.valueOf(method));
    if (headers != null) {
      // The header map holds one value per name, and each entry becomes one header value on the
      // request.
      headers.forEach(request::addHeader);
    }
    request.setBody(content);
    String path = listenerPath == null ? "" : listenerPath;
    if (path.endsWith("*")) {
      path = path.substring(0, path.length() - 1);
    }
    String baseUri = scheme.name().toLowerCase() + "://" + host + (path.endsWith("/") ? path : path + "/");
    String odataPath = rawODataPath == null ? "" : rawODataPath;
    request.setRawBaseUri(baseUri);
    request.setRawODataPath(odataPath);
    request.setRawQueryPath(rawQueryPath);
    // The OData path's leading "/" is dropped because the base URI already ends with one.
    // "/Products(1)" with query "$top=2" gives ".../odata/Products(1)?$top=2". A null query adds
    // no "?".
    request.setRawRequestUri(baseUri + (odataPath.startsWith("/") ? odataPath.substring(1) : odataPath)
        + (rawQueryPath == null ? "" : "?" + rawQueryPath));
    // The protocol is the scheme constant's name as it stands, such as "HTTP", unlike the
    // lower-case scheme in the base URI.
    request.setProtocol(scheme.name());
    request.setCorrelationId(correlationId);
    request.setPropagateCustomErrorsFromSubflow(propagateCustomErrorsFromSubflow);
    return request;
  }
}
