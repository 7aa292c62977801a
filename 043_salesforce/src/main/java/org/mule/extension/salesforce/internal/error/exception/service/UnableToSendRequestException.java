/*
 * Signals that a request could not be sent to Salesforce; every constructor tags it with the
 * CONNECTIVITY error type, so it shares its error type with InvalidSessionException.
 */
package org.mule.extension.salesforce.internal.error.exception.service;

import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.CONNECTIVITY;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A request could not be sent to Salesforce.
 */
public class UnableToSendRequestException extends ModuleException {

  public UnableToSendRequestException(String message) {
    super(message, CONNECTIVITY);
  }

  public UnableToSendRequestException(String message, Throwable cause) {
    super(message, CONNECTIVITY, cause);
  }

  /**
   * Reads the cause's message first, so the cause must be non-null.
   */
  public UnableToSendRequestException(Throwable cause) {
    super(cause.getMessage(), CONNECTIVITY, cause);
  }
}
