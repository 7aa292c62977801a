/*
 * Wraps the exception that stopped the TLS context from being built, keeping it as the cause under
 * a fixed message, and maps to INVALID_CONFIGURATION.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

public class InvalidTLSConfigurationException extends RedisException {
    private static final long serialVersionUID = 1L;

    public InvalidTLSConfigurationException(Exception cause) {
        super("Failed to initialize tls context.", cause);
    }

    @Override
    protected RedisErrorType getErrorCode() {
        return RedisErrorType.INVALID_CONFIGURATION;
    }
}
