/*
 * Wraps each exception an operation throws in a ModuleException, taking the error type from the
 * exception when it is a RedisException.
 */
package org.mule.extension.redis.internal.exception;

import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class RedisExceptionHandler extends ExceptionHandler {

  @Override
  public Exception enrichException(final Exception exception) {
    boolean isRedisException = exception instanceof RedisException;
    // Any other exception maps to UNKNOWN.
    RedisErrorType redisErrorType = isRedisException ? ((RedisException) exception).getErrorCode() : RedisErrorType.UNKNOWN;
    return new ModuleException(redisErrorType, exception);
  }
}
