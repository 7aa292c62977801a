package org.mule.extension.veevavault.internal.error;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Base of the connector's error type providers: each one adds its error types to the set.
 */
public abstract class BaseErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errors = new HashSet<>();
    addErrors(errors);
    return errors;
  }

  public abstract void addErrors(Set<ErrorTypeDefinition> errors);
}
