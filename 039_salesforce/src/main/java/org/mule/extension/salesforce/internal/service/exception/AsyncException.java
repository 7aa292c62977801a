/*
 * Unchecked exception for asynchronous request failures that carries a SalesforceErrorType with
 * the message and cause, so callers can classify the failure.
 */
package org.mule.extension.salesforce.internal.service.exception;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;

public class AsyncException extends RuntimeException {

  private final SalesforceErrorType errorType;

  public AsyncException(String message, Exception cause, SalesforceErrorType errorType) {
    super(message, cause);
    this.errorType = errorType;
  }

  public SalesforceErrorType getErrorType() {
    return errorType;
  }
}
