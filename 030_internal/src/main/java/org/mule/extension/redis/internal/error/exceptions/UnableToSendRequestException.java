/*
 * Failure to send a request, holding the message and the underlying exception as its cause, and
 * reported under the generic UNKNOWN error type.
 */
package org.mule.extension.redis.internal.error.exceptions;

import org.mule.extension.redis.internal.error.RedisErrorType;

public class UnableToSendRequestException extends RedisException {

    private static final long serialVersionUID = 3249751634989950954L;

    public UnableToSendRequestException(String message, Exception cause) {

        super(message, cause);
    }

    @Override
    protected RedisErrorType getErrorCode() {
        return RedisErrorType.UNKNOWN;
    }

}
