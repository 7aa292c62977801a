/*
 * Declares every RedisErrorType constant as an error that operations may raise, so any code the
 * exceptions report is a declared one.
 */
package org.mule.extension.redis.internal.exception;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class RedisOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return Stream.of(RedisErrorType.values()).collect(Collectors.toSet());
  }
}
