/*
 * Signals that request data cannot be sent as given; all three constructors tag it with the
 * INVALID_INPUT error type.
 */
package org.mule.extension.salesforce.internal.error.exception.service;

import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_INPUT;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * The data of a request can not be sent as given.
 */
public class InvalidRequestDataException extends ModuleException {

  public InvalidRequestDataException(String message) {
    super(message, INVALID_INPUT);
  }

  public InvalidRequestDataException(String message, Throwable cause) {
    super(message, INVALID_INPUT, cause);
  }

  /**
   * Takes the message from the cause, which therefore must not be null.
   */
  public InvalidRequestDataException(Throwable cause) {
    super(cause.getMessage(), INVALID_INPUT, cause);
  }
}
