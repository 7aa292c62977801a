/*
 * Defines two error types, each with a parent Mule error, so a handler that catches the parent
 * also catches the child.
 */
package org.mule.extension.microsoftdynamics365.api.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

import java.util.Optional;

/**
 * Error this extension can throw.
 *
 */
public enum Dynamics365ErrorType implements ErrorTypeDefinition<Dynamics365ErrorType> {

  CONNECTIVITY(MuleErrors.CONNECTIVITY),

  /**
   * UNKNOWN sits under MuleErrors.ANY, making it the catch-all of the two.
   */
  UNKNOWN(MuleErrors.ANY);

  private ErrorTypeDefinition<? extends Enum<?>> parent;

  Dynamics365ErrorType(ErrorTypeDefinition<? extends Enum<?>> parent) {
    this.parent = parent;
  }

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.ofNullable(parent);
  }

}
