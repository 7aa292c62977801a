/*
 * Publishes every SQSErrorType constant as a declared error type, so adding a constant to the enum
 * declares it here automatically.
 */
package org.mule.extension.sqs.internal.error;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Provides the {@link SQSExtension} errors
 */
public class SQSErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return Stream.of(SQSErrorType.values()).collect(Collectors.toSet());
  }
}
