/*
 * Every error type the connector defines, each tied to a Mule core parent so handlers for that
 * parent also catch it; SalesforceExtension registers the enum through @ErrorTypes.
 */
package org.mule.extension.salesforce.internal.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

public enum SalesforceErrorType implements ErrorTypeDefinition<SalesforceErrorType> {
  /**
   * Connection and mutual-authentication failures sit under CONNECTIVITY, structure and response
   * problems under TRANSFORMATION, session under SECURITY, retry exhaustion under RETRY_EXHAUSTED,
   * and the rest under ANY.
   */
  CONNECTIVITY(MuleErrors.CONNECTIVITY),
  INVALID_REQUEST_DATA(MuleErrors.ANY),
  INVALID_STRUCTURE_FOR_INPUT_DATA(MuleErrors.TRANSFORMATION),
  INVALID_SESSION(MuleErrors.SECURITY),
  INVALID_RESPONSE(MuleErrors.TRANSFORMATION),
  UNKNOWN(MuleErrors.ANY),
  ASYNC(MuleErrors.ANY),
  RETRY_EXHAUSTED(MuleErrors.RETRY_EXHAUSTED),
  INVALID_INPUT(MuleErrors.ANY),
  NOT_FOUND(MuleErrors.ANY),
  SOURCE(MuleErrors.ANY),
  LIMIT_EXCEEDED(MuleErrors.ANY),
  FAULTY_RESPONSE(MuleErrors.ANY),
  MUTUAL_AUTHENTICATION_FAILED(MuleErrors.CONNECTIVITY),
  TIMEOUT(MuleErrors.ANY);

  private ErrorTypeDefinition<? extends Enum<?>> parent;

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    // Optional.of is given no null, because every constant passes a MuleErrors value, so the
    // result is always present.
    return Optional.of(parent);
  }

  SalesforceErrorType(ErrorTypeDefinition<? extends Enum<?>> parent) {
    this.parent = parent;
  }
}
