/*
 * Turns each exception the extension raises into a ModuleException typed by the exception's own
 * error code.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class RedisExceptionHandler extends ExceptionHandler {

    public Exception enrichException(Exception exception)
    {
        // A non-Redis exception is still wrapped rather than rethrown, with UNKNOWN as its type
        // and the original exception as its cause.
        boolean isRedisException = exception instanceof RedisException;
        RedisErrorType redisErrorType = isRedisException ? ((RedisException) exception).
            getErrorCode() : RedisErrorType.UNKNOWN;
        return new ModuleException(redisErrorType, exception);
    }
}
