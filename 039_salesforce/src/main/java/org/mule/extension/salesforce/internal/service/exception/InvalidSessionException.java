/*
 * Unchecked exception for invalid-session errors, always built with a message and a cause.
 */
package org.mule.extension.salesforce.internal.service.exception;

public class InvalidSessionException extends RuntimeException {

  public InvalidSessionException(String message, Exception cause) {
    super(message, cause);
  }
}
