/*
 * Immutable, serializable holder for one request identifier, fixed by the constructor and read
 * back through its getter.
 */
package org.mule.extension.sns.api.attributes;

import java.io.Serializable;

/**
 * RequestID attribute of different operation calls
 */
public class RequestIDAttribute implements Serializable {

  private final String requestId;

  public RequestIDAttribute(String requestId) {
    this.requestId = requestId;
  }

  public String getRequestId() {
    return requestId;
  }
}
