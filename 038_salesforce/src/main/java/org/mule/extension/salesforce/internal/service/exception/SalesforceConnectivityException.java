/*
 * Unchecked exception for connection failures that carries a Salesforce partner API StatusCode
 * along with the message. Every constructor delegates to the first one, and those without a code
 * use StatusCode.UNKNOWN_EXCEPTION.
 */
package org.mule.extension.salesforce.internal.service.exception;

import com.sforce.soap.partner.StatusCode;

public class SalesforceConnectivityException extends RuntimeException {

  private static final long serialVersionUID = 1L;
  private final StatusCode statusCode;

  public SalesforceConnectivityException(StatusCode statusCode, String message, Throwable e) {
    super(message, e);
    this.statusCode = statusCode;
  }

  public SalesforceConnectivityException(StatusCode statusCode, String message) {
    this(statusCode, message, null);
  }

  public SalesforceConnectivityException(String message, Throwable e) {
    this(StatusCode.UNKNOWN_EXCEPTION, message, e);
  }

  public SalesforceConnectivityException(String message) {
    this(StatusCode.UNKNOWN_EXCEPTION, message, null);
  }

  /**
   * Takes its message from the cause, so e must not be null.
   */
  public SalesforceConnectivityException(Throwable e) {
    this(StatusCode.UNKNOWN_EXCEPTION, e.getMessage(), e);
  }

  public StatusCode getStatusCode() {
    return statusCode;
  }
}
