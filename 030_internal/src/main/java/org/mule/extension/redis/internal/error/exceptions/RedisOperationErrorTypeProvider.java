/*
 * Reports every RedisErrorType constant as the error types a Mule operation using this provider
 * can declare.
 */
package org.mule.extension.redis.internal.error.exceptions;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.redis.internal.error.RedisErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class RedisOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // Each new RedisErrorType constant is included automatically; the result is an unordered set
    // with no duplicates.
    return Stream.of(RedisErrorType.values())
        .collect(Collectors.toSet());
  }
}
