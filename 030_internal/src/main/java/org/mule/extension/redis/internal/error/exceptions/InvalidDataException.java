package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

/**
 * Redis rejected the data of a command, e.g. a command against a key holding the wrong type.
 */
public class InvalidDataException extends RedisException {

  private static final long serialVersionUID = 1L;

  public InvalidDataException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  protected RedisErrorType getErrorCode() {
    return RedisErrorType.INVALID_REQUEST_DATA;
  }
}
