package org.mule.extension.redis.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Error types of the Redis connector, reported through RedisExceptionHandler.
 */
public enum RedisErrorType implements ErrorTypeDefinition<RedisErrorType> {
  CONNECTIVITY, INVALID_CONFIGURATION, INVALID_REQUEST_DATA, UNABLE_TO_RETRIEVE_RESPONSE, UNABLE_TO_UNSUBSCRIBE, UNKNOWN
}
