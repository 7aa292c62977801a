/*
 * Signals that an unsubscribe failed, giving it the dedicated UNABLE_TO_UNSUBSCRIBE error type
 * when the handler wraps it.
 */
package org.mule.extension.redis.internal.exception;

public class UnableToUnsubscribeException extends RedisException {

  private static final long serialVersionUID = -8510324073626637265L;

  public UnableToUnsubscribeException(final String message, final Throwable cause) {
    super(message, cause);
  }

  @Override
  protected RedisErrorType getErrorCode() {
    return RedisErrorType.UNABLE_TO_UNSUBSCRIBE;
  }
}
