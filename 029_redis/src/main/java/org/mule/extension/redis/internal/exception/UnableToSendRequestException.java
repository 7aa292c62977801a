/*
 * Signals that a request could not be sent to Redis, reported as UNKNOWN; its cause must be an
 * Exception, not any Throwable.
 */
package org.mule.extension.redis.internal.exception;

public class UnableToSendRequestException extends RedisException {

  private static final long serialVersionUID = 3249751634989950954L;

  public UnableToSendRequestException(final String message, final Exception cause) {
    super(message, cause);
  }

  @Override
  protected RedisErrorType getErrorCode() {
    return RedisErrorType.UNKNOWN;
  }

}
