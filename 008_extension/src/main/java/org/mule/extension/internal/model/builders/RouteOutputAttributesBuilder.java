/*
 * Fluent builder whose with* values are combined in build() into RouteOutputAttributes.
 */
package org.mule.extension.internal.model.builders;

import java.util.List;
import java.util.Map;

import org.mule.extension.api.routing.RouteOutputAttributes;
import org.mule.runtime.api.util.MultiMap;

/**
 * Builds the attributes of the route operation's output: status code, response headers (every value of a repeated
 * header) and the listener flow's response attributes.
 */
public class RouteOutputAttributesBuilder {

  private int statusCode;
  /**
   * Never replaced or cleared, so headers from several withMultipleEntryHeadersMap calls
   * accumulate. build() hands over this same map instance.
   */
  private final MultiMap<String, String> headers = new MultiMap<>();
  private MultiMap<String, Object> flowAttributes;

  public static RouteOutputAttributesBuilder builder() {
    return new RouteOutputAttributesBuilder();
  }

  public RouteOutputAttributesBuilder withStatusCode(int statusCode) {
    this.statusCode = statusCode;
    return this;
  }

  public RouteOutputAttributesBuilder withMultipleEntryHeadersMap(Map<String, List<String>> headers) {
    // A null map adds nothing. Each value in a list is put separately under its header name.
    if (headers != null) {
      headers.forEach((name, values) -> values.forEach(value -> this.headers.put(name, value)));
    }
    return this;
  }

  public RouteOutputAttributesBuilder withFlowAttributes(MultiMap<String, Object> flowAttributes) {
    this.flowAttributes = flowAttributes;
    return this;
  }

  public RouteOutputAttributes build() {
    return new RouteOutputAttributes(statusCode, headers, flowAttributes);
  }
}
