/*
 * An OData response that also carries the routing context of the dispatched request and the
 * attributes the flow returned, so both travel with the response. Both are set through plain
 * setters with no checks.
 */
package org.mule.extension.internal.model;

import org.apache.olingo.server.api.ODataResponse;
import org.mule.extension.internal.routing.DefaultRoutingContext;
import org.mule.runtime.api.util.MultiMap;

public class APIKitODataResponse extends ODataResponse {

  private DefaultRoutingContext routingContext;
  private MultiMap<String, Object> flowAttributes;

  public DefaultRoutingContext getRoutingContext() {
    return routingContext;
  }

  public void setRoutingContext(DefaultRoutingContext routingContext) {
    this.routingContext = routingContext;
  }

  public void setFlowAttributes(MultiMap<String, Object> flowAttributes) {
    this.flowAttributes = flowAttributes;
  }

  public MultiMap<String, Object> getFlowAttributes() {
    return this.flowAttributes;
  }
}
