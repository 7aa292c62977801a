/*
 * Raised when ACL credentials are incomplete, meaning a username without a password; it carries
 * INVALID_CONFIGURATION, which RedisExceptionHandler uses as the error type of the ModuleException
 * it builds.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

public class InvalidAuthConfigException extends RedisException {

    private static final long serialVersionUID = 1L;

    public InvalidAuthConfigException() {
        super("Invalid ACL authentication configuration: a username was provided without a password. " +
              "Set both username and password, or leave username empty to use legacy password-only authentication.");
    }

    @Override
    protected RedisErrorType getErrorCode() {
        return RedisErrorType.INVALID_CONFIGURATION;
    }

}
