package org.mule.extension.salesforce.internal.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

/**
 * The connector's error types.
 */
public enum SalesforceErrorType implements ErrorTypeDefinition<SalesforceErrorType> {
  CONNECTIVITY(MuleErrors.CONNECTIVITY),
  RETRY_EXHAUSTED(MuleErrors.RETRY_EXHAUSTED),
  INVALID_INPUT(MuleErrors.ANY),
  INVALID_RESPONSE(MuleErrors.ANY),
  NOT_FOUND(MuleErrors.ANY),
  SOURCE(MuleErrors.ANY),
  LIMIT_EXCEEDED(MuleErrors.ANY),
  FAULTY_RESPONSE(MuleErrors.ANY),
  MUTUAL_AUTHENTICATION_FAILED(MuleErrors.CONNECTIVITY),
  TIMEOUT(MuleErrors.ANY),
  UNKNOWN(MuleErrors.ANY);

  private final ErrorTypeDefinition<? extends Enum<?>> parent;

  SalesforceErrorType(ErrorTypeDefinition<? extends Enum<?>> parent) {
    this.parent = parent;
  }

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.of(parent);
  }
}
