/*
 * Reports each SNSErrorType constant to the Mule runtime as a possible error, so a constant added
 * to the enum is included automatically.
 */
package org.mule.extension.sns.internal.exception;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class SNSErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return Stream.of(SNSErrorType.values()).collect(Collectors.toSet());
  }
}
