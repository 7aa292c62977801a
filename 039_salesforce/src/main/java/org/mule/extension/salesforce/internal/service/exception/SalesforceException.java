/*
 * Unchecked exception that pairs a message and an optional cause with a partner API StatusCode.
 * Constructors that are given no code fall back to UNKNOWN_EXCEPTION.
 */
package org.mule.extension.salesforce.internal.service.exception;

import static com.sforce.soap.partner.StatusCode.UNKNOWN_EXCEPTION;

import com.sforce.soap.partner.StatusCode;

public class SalesforceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final StatusCode statusCode;

  public SalesforceException(StatusCode statusCode, String message, Throwable e) {
    super(message, e);
    this.statusCode = statusCode;
  }

  public SalesforceException(StatusCode statusCode, String message) {
    this(statusCode, message, null);
  }

  public SalesforceException(String message, Throwable e) {
    this(UNKNOWN_EXCEPTION, message, e);
  }

  public SalesforceException(String message) {
    this(UNKNOWN_EXCEPTION, message, null);
  }

  /**
   * Takes its message from the cause, so a null cause throws NullPointerException here.
   */
  public SalesforceException(Throwable e) {
    this(UNKNOWN_EXCEPTION, e.getMessage(), e);
  }

  public StatusCode getStatusCode() {
    return statusCode;
  }
}
