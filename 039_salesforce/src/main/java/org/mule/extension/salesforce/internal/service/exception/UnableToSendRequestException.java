/*
 * Unchecked exception for a request that could not be sent, always built with a message and its
 * cause.
 */
package org.mule.extension.salesforce.internal.service.exception;

public class UnableToSendRequestException extends RuntimeException {

  private static final long serialVersionUID = 3249751634989950954L;

  public UnableToSendRequestException(String message, Exception cause) {
    super(message, cause);
  }
}
