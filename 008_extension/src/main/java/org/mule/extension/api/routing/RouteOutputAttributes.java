/*
 * Describes the result of a route: status code, response headers and extra flow-response metadata.
 * The constructors that take arguments never leave headers or metadata null; they replace null
 * with an empty MultiMap and otherwise store a new MultiMap built from the argument.
 */
package org.mule.extension.api.routing;

import org.mule.runtime.api.util.MultiMap;

public class RouteOutputAttributes {

  private int statusCode;
  private MultiMap<String, String> headers;
  private MultiMap<String, Object> flowResponseMetadataProperties;

  /**
   * Leaves the status at 0 and both maps null.
   */
  public RouteOutputAttributes() {}

  public RouteOutputAttributes(int statusCode, MultiMap<String, String> headers) {
    this.statusCode = statusCode;
    this.headers = headers == null ? new MultiMap<>() : new MultiMap<>(headers);
    this.flowResponseMetadataProperties = new MultiMap<>();
  }

  public RouteOutputAttributes(int statusCode, MultiMap<String, String> headers,
                               MultiMap<String, Object> flowResponseMetadataProperties) {
    this(statusCode, headers);
    this.flowResponseMetadataProperties =
        flowResponseMetadataProperties == null ? new MultiMap<>() : new MultiMap<>(flowResponseMetadataProperties);
  }

  public int getStatusCode() {
    return statusCode;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }

  public MultiMap<String, Object> getFlowResponseMetadataProperties() {
    return flowResponseMetadataProperties;
  }
}
