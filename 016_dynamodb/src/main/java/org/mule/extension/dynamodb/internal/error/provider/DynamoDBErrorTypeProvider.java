/*
 * Publishes every DynamoDBErrorType constant as an error that the connector's operations may
 * declare.
 */
package org.mule.extension.dynamodb.internal.error.provider;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.dynamodb.internal.error.DynamoDBErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Provides a catalog of possible errors for the Amazon connector.
 */
public class DynamoDBErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // A new unordered set is built on each call, so a constant added to the enum appears here with
    // no other change.
    return Stream.of(DynamoDBErrorType.values()).collect(Collectors.toSet());
  }

}
