package org.mule.extension.redis.api.error;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/***
 * All the possible {@link RedisErrorType} to be obtained by an concrete operation of the redis connector.
 */
public class RedisOperationErrorTypeProvider implements ErrorTypeProvider {

    /**
     * Declares the four error types an operation may raise; the builder yields an immutable set,
     * so callers cannot add entries to it.
     */
    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        return ImmutableSet.<ErrorTypeDefinition>builder()
                .add(RedisErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA)
                .add(RedisErrorType.INVALID_REQUEST_DATA)
                .add(RedisErrorType.CONNECTIVITY)
                .add(RedisErrorType.UNKNOWN)
                .build();
    }
}
