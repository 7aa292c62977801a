/*
 * Failure while closing a connection, kept with its cause; it maps to UNKNOWN rather than
 * CONNECTIVITY, so the handler reports it under that generic type.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

public class UnableToCloseConnectionException extends RedisException {

    private static final long serialVersionUID = 5861111931034719604L;

    public UnableToCloseConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    protected RedisErrorType getErrorCode() {
        return RedisErrorType.UNKNOWN;
    }

}
