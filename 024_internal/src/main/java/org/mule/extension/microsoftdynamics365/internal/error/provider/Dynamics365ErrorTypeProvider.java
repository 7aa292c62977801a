/*
 * Reports every Dynamics365ErrorType constant to Mule as an error that operations may raise, by
 * collecting all enum values into a set, so a newly added constant is included without further
 * changes.
 */
package org.mule.extension.microsoftdynamics365.internal.error.provider;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class Dynamics365ErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return Stream.of(Dynamics365ErrorType.values()).collect(Collectors.toSet());
  }
}
