/*
 * Signals that the connection's session is no longer valid; all three constructors tag it with the
 * CONNECTIVITY error type, the same one UnableToSendRequestException uses.
 */
package org.mule.extension.salesforce.internal.error.exception.service;

import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.CONNECTIVITY;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * The session of the connection is not valid any more.
 */
public class InvalidSessionException extends ModuleException {

  public InvalidSessionException(String message) {
    super(message, CONNECTIVITY);
  }

  public InvalidSessionException(String message, Throwable cause) {
    super(message, CONNECTIVITY, cause);
  }

  /**
   * Reads the cause's message first, so a null cause throws NullPointerException.
   */
  public InvalidSessionException(Throwable cause) {
    super(cause.getMessage(), CONNECTIVITY, cause);
  }
}
