/*
 * Marks a failure to reach Redis as a connectivity problem, so the handler turns it into a
 * CONNECTIVITY module error.
 */
package org.mule.extension.redis.internal.exception;

public class RedisConnectionException extends RedisException {

  private static final long serialVersionUID = 5861111931034719604L;

  public RedisConnectionException(final String message, final Throwable cause) {
    super(message, cause);
  }

  @Override
  protected RedisErrorType getErrorCode() {
    return RedisErrorType.CONNECTIVITY;
  }
}
