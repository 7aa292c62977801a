/*
 * Signals a master name that fails the Sentinel provider's name pattern; getErrorCode tags it
 * INVALID_CONFIGURATION, so RedisExceptionHandler reports it as a configuration error.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

public class InvalidMasterNameException extends RedisException {

    private static final long serialVersionUID = 1L;

    public InvalidMasterNameException() {
        super("Master name contains invalid characters. The valid charset is A-z 0-9 and the three characters \".-_\".");
    }

    @Override
    protected RedisErrorType getErrorCode() {
        return RedisErrorType.INVALID_CONFIGURATION;
    }

}
