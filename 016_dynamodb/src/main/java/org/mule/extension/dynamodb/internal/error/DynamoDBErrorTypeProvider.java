/*
 * Hands the Mule runtime the full set of DynamoDBErrorType constants as the error types this
 * provider declares.
 */
package org.mule.extension.dynamodb.internal.error;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class DynamoDBErrorTypeProvider implements ErrorTypeProvider {
  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // values() yields each enum constant once, and the Set keeps no particular order.
    return Stream.of(DynamoDBErrorType.values()).collect(Collectors.toSet());
  }
}
