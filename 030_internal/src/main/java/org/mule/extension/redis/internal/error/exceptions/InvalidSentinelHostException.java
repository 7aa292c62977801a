/*
 * Configuration error about a sentinel host entry, with a caller-supplied message and an optional
 * cause; like the other configuration exceptions, it maps to INVALID_CONFIGURATION.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

public class InvalidSentinelHostException extends RedisException {

    private static final long serialVersionUID = 1L;

    public InvalidSentinelHostException(String message) {
        super(message);
    }

    public InvalidSentinelHostException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    protected RedisErrorType getErrorCode() {
        return RedisErrorType.INVALID_CONFIGURATION;
    }
}
