/*
 * Groups the four raw URI strings of a request as Mule SDK parameters. The runtime fills them
 * through the no-argument constructor, or callers pass all four to the other constructor, and
 * getters read them back. Values are kept exactly as given, with no parsing or checks.
 */
package org.mule.extension.api.routing;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class ODataUriInfoParameters {

  @Parameter
  @Summary("Raw request URI")
  @Example("http://localhost:8081/api/Orders?$count=true&$search=NOT Disaffected&$filter=EmployeeID gt 5")
  private String rawRequestUri;

  @Parameter
  @Summary("Raw base request URI")
  @Example("http://localhost:8081/api/")
  private String rawBaseUri;

  /**
   * Per the examples, this is the part of rawRequestUri after the '?', without the '?' itself.
   */
  @Parameter
  @Summary("Raw request query path")
  @Example("$count=true&$search=NOT Disaffected&$filter=EmployeeID gt 5")
  private String rawQueryPath;

  /**
   * Per the examples, this is the request path after rawBaseUri, with a leading slash: a base
   * ending in /api/ and a request path /api/Orders give /Orders.
   */
  @Parameter
  @Summary("Raw OData path")
  @Example("/Orders")
  private String rawOdataPath;

  public ODataUriInfoParameters() {
  }

  public ODataUriInfoParameters(String rawRequestUri, String rawBaseUri, String rawQueryPath, String rawOdataPath) {
    this.rawRequestUri = rawRequestUri;
    this.rawBaseUri = rawBaseUri;
    this.rawQueryPath = rawQueryPath;
    this.rawOdataPath = rawOdataPath;
  }

  public String getRawRequestUri() {
    return rawRequestUri;
  }

  public String getRawBaseUri() {
    return rawBaseUri;
  }

  public String getRawQueryPath() {
    return rawQueryPath;
  }

  public String getRawOdataPath() {
    return rawOdataPath;
  }
}
