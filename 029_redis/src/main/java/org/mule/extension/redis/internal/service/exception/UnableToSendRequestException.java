/*
 * Unchecked exception that keeps a message and the exception that caused it.
 */
package org.mule.extension.redis.internal.service.exception;

public class UnableToSendRequestException extends RuntimeException {

  private static final long serialVersionUID = 3249751634989950954L;

  public UnableToSendRequestException(String message, Exception cause) {
    super(message, cause);
  }
}
