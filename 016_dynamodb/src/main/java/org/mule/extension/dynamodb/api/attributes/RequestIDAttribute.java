package org.mule.extension.dynamodb.api.attributes;

import java.io.Serializable;

/**
 * Attributes of every DynamoDB result: the request id of the service response.
 */
public class RequestIDAttribute implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String requestId;

  public RequestIDAttribute(String requestId) {
    this.requestId = requestId;
  }

  public String getRequestId() {
    return requestId;
  }

  @Override
  public String toString() {
    return "RequestIDAttribute{requestId=" + requestId + "}";
  }
}
