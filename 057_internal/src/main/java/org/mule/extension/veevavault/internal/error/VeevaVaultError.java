/*
 * Defines the connector's error types as an enum whose constants each optionally name a parent
 * type. The Mule runtime reads that parent through getParent to build a hierarchy. EXECUTION is
 * the root for most constants, while the authentication, session and timeout errors sit under
 * Mule's CONNECTIVITY.
 */
package org.mule.extension.veevavault.internal.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

public enum VeevaVaultError implements ErrorTypeDefinition<VeevaVaultError> {

  /**
   * Built with the no-argument constructor, so parent stays null and getParent returns empty,
   * making this a top-level type.
   */
  EXECUTION,
  API_LIMIT_EXCEEDED(EXECUTION),
  ATTRIBUTE_NOT_SUPPORTED(EXECUTION),
  CLIENT_PROTOCOL(EXECUTION),
  INACTIVE_USER(EXECUTION),
  INVALID_DATA(EXECUTION),
  INVALID_DOCUMENT(EXECUTION),
  INSUFFICIENT_ACCESS(EXECUTION),
  IOEXCEPTION(EXECUTION),
  /**
   * Errors under CONNECTIVITY can be handled by generic connectivity error handlers rather than
   * only by this connector's types.
   */
  INVALID_AUTH(MuleErrors.CONNECTIVITY),
  INVALID_SESSION_ID(MuleErrors.CONNECTIVITY),
  JSON_EXCEPTION(EXECUTION),
  MALFORMED_URL(EXECUTION),
  METHOD_NOT_SUPPORTED(EXECUTION),
  NO_PERMISSION(EXECUTION),
  OPERATION_NOT_ALLOWED(EXECUTION),
  PARAMETER_REQUIRED(EXECUTION),
  PICKLIST_NOT_FOUND(EXECUTION),
  RESPONSE_TIMEOUT(MuleErrors.CONNECTIVITY),
  SESSION_EXPIRED(MuleErrors.CONNECTIVITY),
  USERNAME_OR_PASSWORD_INCORRECT(MuleErrors.CONNECTIVITY);

  private ErrorTypeDefinition<? extends Enum<?>> parent;

  VeevaVaultError() {}

  VeevaVaultError(ErrorTypeDefinition<? extends Enum<?>> parent) {
    this.parent = parent;
  }

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    // ofNullable maps the null parent of a root constant to an empty Optional instead of throwing.
    return Optional.ofNullable(parent);
  }
}
