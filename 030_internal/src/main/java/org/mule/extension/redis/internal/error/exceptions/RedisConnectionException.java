/*
 * Connectivity failure carrying a message and a cause; unlike the configuration exceptions it maps
 * to CONNECTIVITY, so RedisExceptionHandler raises it under that error type.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

public class RedisConnectionException extends RedisException {

    private static final long serialVersionUID = 5861111931034719604L;

    public RedisConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    protected RedisErrorType getErrorCode() {
        return RedisErrorType.CONNECTIVITY;
    }
}
