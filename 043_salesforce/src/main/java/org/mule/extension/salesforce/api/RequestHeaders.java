/*
 * Carries the SOAP headers to send with a Salesforce request as a map from header name to value.
 * The runtime exposes the map as a single optional content parameter.
 */
package org.mule.extension.salesforce.api;

import java.util.Map;

import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * SOAP headers sent with a request (for example AssignmentRuleHeader, AllOrNoneHeader), by header name.
 */
public class RequestHeaders {

  /**
   * NullSafe makes the runtime supply an empty map when the parameter is omitted, so injected
   * instances hold no null map; setHeaders(null) can still store one.
   */
  @Parameter
  @Optional
  @NullSafe
  @Content
  @Summary("Headers of the request, by header name")
  private Map<String, Object> headers;

  public Map<String, Object> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, Object> headers) {
    this.headers = headers;
  }

  @Override
  public String toString() {
    // Embeds the map's own string form, so every header value is printed.
    return "RequestHeaders{headers=" + headers + "}";
  }
}
