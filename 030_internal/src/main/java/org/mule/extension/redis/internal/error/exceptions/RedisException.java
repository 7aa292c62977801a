package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

/**
 * Base of the connector's exceptions; each one names the error type it is reported as.
 */
public abstract class RedisException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public RedisException(String message) {
    super(message);
  }

  public RedisException(String message, Throwable cause) {
    super(message, cause);
  }

  protected abstract RedisErrorType getErrorCode();
}
