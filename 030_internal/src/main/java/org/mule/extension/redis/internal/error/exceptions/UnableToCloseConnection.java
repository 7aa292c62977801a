/*
 * Exception thrown when closing a Redis client or pool fails; it keeps the message and cause and
 * reports the generic UNKNOWN error type.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

public class UnableToCloseConnection extends RedisException {

    private static final long serialVersionUID = 5861111931034719604L;

    public UnableToCloseConnection(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    protected RedisErrorType getErrorCode() {
        return RedisErrorType.UNKNOWN;
    }

}
