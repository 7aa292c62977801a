package org.mule.extension.api.error;

/**
 * The payload of an OData error: the HTTP status the response should have, the message, and the OData error code and
 * target where there are any.
 */
public class ODataServerError {

  private int statusCode;
  private String message;
  private String code;
  private String target;

  public ODataServerError() {}

  public ODataServerError(int statusCode, String message, String code, String target) {
    this.statusCode = statusCode;
    this.message = message;
    this.code = code;
    this.target = target;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getMessage() {
    return message;
  }

  public String getCode() {
    return code;
  }

  public String getTarget() {
    return target;
  }

  @Override
  public String toString() {
    return statusCode + " " + message;
  }
}
