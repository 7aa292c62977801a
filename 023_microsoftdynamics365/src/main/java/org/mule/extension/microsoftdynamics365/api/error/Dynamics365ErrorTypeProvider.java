/*
 * Reports the set of error types an operation may declare: both constants of the api error enum.
 * The builder returns an immutable set, so callers cannot add to it.
 */
package org.mule.extension.microsoftdynamics365.api.error;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class Dynamics365ErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return ImmutableSet.<ErrorTypeDefinition>builder()
            .add(Dynamics365ErrorType.UNKNOWN)
            .add(Dynamics365ErrorType.CONNECTIVITY)
            .build();
  }
}
