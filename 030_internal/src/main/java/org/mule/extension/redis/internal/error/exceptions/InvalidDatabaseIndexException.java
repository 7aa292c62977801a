/*
 * Signals a negative database index, as rejected by the Sentinel provider's initialise;
 * getErrorCode maps it to INVALID_CONFIGURATION, which RedisExceptionHandler reads.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

public class InvalidDatabaseIndexException extends RedisException {

    private static final long serialVersionUID = 1L;

    public InvalidDatabaseIndexException() {
        super("Invalid database index value, only positive values are expected.");
    }

    @Override
    protected RedisErrorType getErrorCode() {
        return RedisErrorType.INVALID_CONFIGURATION;
    }

}
