package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

/**
 * A command that must answer came back without a reply.
 */
public class UnableToRetrieveResponseException extends RedisException {

  private static final long serialVersionUID = 1L;

  public UnableToRetrieveResponseException(String message) {
    super(message);
  }

  @Override
  protected RedisErrorType getErrorCode() {
    return RedisErrorType.UNABLE_TO_RETRIEVE_RESPONSE;
  }
}
