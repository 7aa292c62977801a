/*
 * Immutable, serializable holder for a single request ID string, read through its one getter.
 */
package org.mule.extension.sqs.api.attributes;

import java.io.Serializable;

public class RequestIDAttribute implements Serializable {

  private final String requestId;

  public RequestIDAttribute(String requestId) {
    this.requestId = requestId;
  }

  public String getRequestId() {
    return requestId;
  }

}
