/*
 * Failure while unsubscribing, with a message and a cause; it has its own error type,
 * UNABLE_TO_UNSUBSCRIBE, so flows can handle it apart from other failures.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

public class UnableToUnsubscribeException extends RedisException {
  private static final long serialVersionUID = -8510324073626637265L;

  public UnableToUnsubscribeException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  protected RedisErrorType getErrorCode() {
    return RedisErrorType.UNABLE_TO_UNSUBSCRIBE;
  }
}
