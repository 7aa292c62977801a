/*
 * Reports a failure of the streaming client as a module error of type SOURCE, built from a
 * message, a cause, or both.
 */
package org.mule.extension.salesforce.internal.error.exception.service.streaming;

import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.SOURCE;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * The streaming client failed.
 */
public class StreamingClientException extends ModuleException {

  public StreamingClientException(String message) {
    super(message, SOURCE);
  }

  public StreamingClientException(String message, Throwable cause) {
    super(message, SOURCE, cause);
  }

  /**
   * Reuses the cause's message as its own; a null cause throws NullPointerException here.
   */
  public StreamingClientException(Throwable cause) {
    super(cause.getMessage(), SOURCE, cause);
  }
}
