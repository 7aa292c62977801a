package org.mule.extension.salesforce.api.core;

import java.util.Map;

/**
 * The HTTP headers and cookies sent with an Apex REST request.
 */
public class ApexRequestHeaders {

  private Map<String, String> headers;
  private Map<String, String> cookies;

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public Map<String, String> getCookies() {
    return cookies;
  }

  public void setCookies(Map<String, String> cookies) {
    this.cookies = cookies;
  }
}
