/*
 * Signals a failure while closing a Redis connection; it has no specific error type and maps to
 * UNKNOWN.
 */
package org.mule.extension.redis.internal.exception;

public class UnableToCloseConnection extends RedisException {

  private static final long serialVersionUID = 5861111931034719604L;

  public UnableToCloseConnection(final String message, final Throwable cause) {
    super(message, cause);
  }

  @Override
  protected RedisErrorType getErrorCode() {
    return RedisErrorType.UNKNOWN;
  }
}
