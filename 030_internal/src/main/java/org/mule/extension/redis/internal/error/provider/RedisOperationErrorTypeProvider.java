/*
 * Declares that operations may raise any RedisErrorType by streaming every enum constant into a
 * set, so a constant added to the enum is included without changes here.
 */
package org.mule.extension.redis.internal.error.provider;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.redis.internal.error.RedisErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class RedisOperationErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        return Stream.of(RedisErrorType.values()).collect(Collectors.toSet());
    }
}
