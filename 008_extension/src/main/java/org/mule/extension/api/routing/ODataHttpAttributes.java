/*
 * Holds the HTTP side of a request: its method, scheme, headers and four raw URI strings.
 * Everything is set once through the seven-argument constructor and only read back through
 * getters. ListenerRequestAttributes carries an instance of it beside the OData request
 * attributes.
 */
package org.mule.extension.api.routing;

import org.mule.extension.api.constants.HttpMethod;
import org.mule.extension.api.constants.HttpScheme;
import org.mule.runtime.api.util.MultiMap;

public class ODataHttpAttributes {

  private HttpMethod method;

  private HttpScheme scheme;

  /**
   * A MultiMap, so one header name can carry several values.
   */
  private MultiMap<String, String> headers;

  private String rawQueryPath;

  private String rawRequestUri;

  private String rawOdataPath;

  private String rawBaseUri;

  public ODataHttpAttributes() {
  }

  /**
   * Stores each argument as given, including the headers map reference, so later changes to that
   * map show through getHeaders. The four String arguments can be swapped without a compile error,
   * and their order differs from ODataUriInfoParameters' constructor.
   */
  public ODataHttpAttributes(HttpMethod method, HttpScheme scheme, MultiMap<String, String> headers, String rawQueryPath, String rawRequestUri, String rawOdataPath, String rawBaseUri) {
    this.method = method;
    this.scheme = scheme;
    this.headers = headers;
    this.rawQueryPath = rawQueryPath;
    this.rawRequestUri = rawRequestUri;
    this.rawOdataPath = rawOdataPath;
    this.rawBaseUri = rawBaseUri;
  }

  public HttpMethod getMethod() {
    return method;
  }

  public HttpScheme getScheme() {
    return scheme;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }

  public String getRawQueryPath() {
    return rawQueryPath;
  }

  public String getRawRequestUri() {
    return rawRequestUri;
  }

  public String getRawOdataPath() {
    return rawOdataPath;
  }

  public String getRawBaseUri() {
    return rawBaseUri;
  }
}
