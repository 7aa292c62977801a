/*
 * Declares every RDSErrorType constant as an error the annotated operations may throw, gathered
 * into an unordered set for the runtime.
 */
package org.mule.extension.rds.internal.error;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.rds.api.error.RDSErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class RDSErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return Stream.of(RDSErrorType.values()).collect(Collectors.toSet());
  }
}
