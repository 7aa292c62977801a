/*
 * Holds the parts of an incoming HTTP request that the routing code takes as input: method,
 * scheme, host, listener path, the path relative to that listener, and optional headers, query
 * string and raw URI. The fields carry extension-parameter annotations and are only read through
 * getters, so their values come from the surrounding runtime rather than from any constructor or
 * setter here.
 */
package org.mule.extension.api.routing;

import java.util.Map;

import org.mule.extension.api.constants.HttpMethod;
import org.mule.extension.api.constants.HttpScheme;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class HttpRequestParameters {

  @Parameter
  @Summary(value = "HTTP method name")
  private HttpMethod method;

  @Parameter
  @Summary(value = "OData request path, relative to listener")
  private String maskedRequestPath;

  @Parameter
  @Summary(value = "HTTP scheme")
  @Example(value = "HTTP, HTTPS")
  private HttpScheme scheme;

  @Parameter
  @Summary(value = "Request host")
  private String host;

  @Parameter
  @Summary(value = "Listener path, ending with *")
  @Example(value = "/api/odata/*")
  private String listenerPath;

  /**
   * NullSafe has the runtime supply an empty map instead of null when headers are omitted.
   */
  @Parameter
  @Optional
  @NullSafe
  @Summary(value = "HTTP request headers")
  private MultiMap<String, String> httpHeaders;

  @Parameter
  @Optional
  @Summary(value = "HTTP query string")
  private String queryString;

  @Parameter
  @Optional
  @Summary(value = "Raw request uri")
  private String rawRequestUri;

  public HttpMethod getMethod() {
    return method;
  }

  public String getMaskedRequestPath() {
    return maskedRequestPath;
  }

  public HttpScheme getScheme() {
    return scheme;
  }

  public String getHost() {
    return host;
  }

  public String getListenerPath() {
    return listenerPath;
  }

  /**
   * Declared as Map although the field is a MultiMap, so callers get the plain Map view.
   */
  public Map<String, String> getHttpHeaders() {
    return httpHeaders;
  }

  public String getQueryString() {
    return queryString;
  }

  public String getRawRequestUri() {
    return rawRequestUri;
  }
}
