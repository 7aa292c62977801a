/*
 * Unchecked exception for async API failures that keeps a SalesforceErrorType next to the message
 * and cause; the type is set at construction and can be replaced later through its setter.
 */
package org.mule.extension.salesforce.internal.service.exception;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;

/** Async API exception. */
public class AsyncException extends RuntimeException {

  SalesforceErrorType errorType;

  public AsyncException(String message, Exception cause, SalesforceErrorType type) {
    super(message, cause);
    errorType = type;
  }

  public SalesforceErrorType getErrorType() {
    return errorType;
  }

  public void setErrorType(SalesforceErrorType errorType) {
    this.errorType = errorType;
  }
}
