/*
 * Signals that the next page of a paged result could not be fetched; all three constructors tag it
 * with the INVALID_RESPONSE error type.
 */
package org.mule.extension.salesforce.internal.error.exception.operation;

import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_RESPONSE;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * The next page of a paged result could not be fetched.
 */
public class UnableToGetNextPageException extends ModuleException {

  public UnableToGetNextPageException(String message) {
    super(message, INVALID_RESPONSE);
  }

  public UnableToGetNextPageException(String message, Throwable cause) {
    super(message, INVALID_RESPONSE, cause);
  }

  /**
   * The cause must be non-null, because its message becomes this exception's message.
   */
  public UnableToGetNextPageException(Throwable cause) {
    super(cause.getMessage(), INVALID_RESPONSE, cause);
  }
}
