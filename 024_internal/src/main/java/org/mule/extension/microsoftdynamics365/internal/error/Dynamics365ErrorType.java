/*
 * Defines the connector's error types, each tied to a Mule parent error so flows can catch them by
 * the specific type or by the broader Mule category. TIMEOUT and CONNECTIVITY both fall under Mule
 * CONNECTIVITY.
 */
package org.mule.extension.microsoftdynamics365.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

import java.util.Optional;

public enum Dynamics365ErrorType implements ErrorTypeDefinition<Dynamics365ErrorType> {
    OPERATION_FAILED(MuleErrors.ANY),
    INVALID_PAGE_SIZE(MuleErrors.VALIDATION),
    CONNECTIVITY(MuleErrors.CONNECTIVITY),
    UNAUTHORIZED(MuleErrors.SECURITY),
    UNKNOWN(MuleErrors.ANY),
    PARSE_ERROR(MuleErrors.TRANSFORMATION),
    TIMEOUT(MuleErrors.CONNECTIVITY),
    NOT_FOUND(MuleErrors.ANY);

  private ErrorTypeDefinition<? extends Enum<?>> parent;

  Dynamics365ErrorType(ErrorTypeDefinition<? extends Enum<?>> parent) {
    this.parent = parent;
  }

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    // Every constant passes a non-null MuleErrors parent, so this Optional is always present.
    return Optional.ofNullable(parent);
  }

}
