package org.mule.extension.salesforce.internal.error.exception.service;

import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.UNKNOWN;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A failure of a Salesforce request that no more precise error type describes.
 */
public class SalesforceException extends ModuleException {

  public SalesforceException(String message) {
    super(message, UNKNOWN);
  }

  public SalesforceException(String message, Throwable cause) {
    super(message, UNKNOWN, cause);
  }

  public SalesforceException(Throwable cause) {
    super(cause.getMessage(), UNKNOWN, cause);
  }
}
