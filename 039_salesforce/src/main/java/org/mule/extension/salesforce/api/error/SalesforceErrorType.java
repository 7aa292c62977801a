/*
 * Defines the connector's error types, each tied to a standard Mule error as its parent, so a
 * handler for the parent type also matches the child. getParent returns that parent wrapped in an
 * Optional.
 */
package org.mule.extension.salesforce.api.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

import java.util.Optional;

public enum SalesforceErrorType implements ErrorTypeDefinition<SalesforceErrorType> {
  CONNECTIVITY(MuleErrors.CONNECTIVITY),
  INVALID_REQUEST_DATA(MuleErrors.ANY),
  INVALID_STRUCTURE_FOR_INPUT_DATA(MuleErrors.TRANSFORMATION),
  INVALID_SESSION(MuleErrors.SECURITY),
  INVALID_RESPONSE(MuleErrors.TRANSFORMATION),
  UNKNOWN(MuleErrors.ANY),
  ASYNC(MuleErrors.ANY),
  ;

  private ErrorTypeDefinition<? extends Enum<?>> parent;

  SalesforceErrorType(ErrorTypeDefinition<? extends Enum<?>> parent) {
    this.parent = parent;
  }

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    // ofNullable is empty only if a constant is built with null. Every constant here passes a
    // MuleErrors value, so the Optional always holds a parent.
    return Optional.ofNullable(parent);
  }
}
