/*
 * Declares which Veeva Vault error types an operation may raise by adding them to the set that the
 * Mule runtime passes in. The enum constants it adds carry their own parents: EXECUTION, or Mule's
 * CONNECTIVITY for the authentication, session and timeout errors.
 */
package org.mule.extension.veevavault.internal.error;

import java.util.Set;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ExecutionErrorTypeProvider extends BaseErrorTypeProvider {

  @Override
  public void addErrors(Set<ErrorTypeDefinition> errors) {
    // EXECUTION is listed as well as its children, so the generic error can also be declared for
    // the operation.
    errors.add(VeevaVaultError.EXECUTION);
    errors.add(VeevaVaultError.API_LIMIT_EXCEEDED);
    errors.add(VeevaVaultError.ATTRIBUTE_NOT_SUPPORTED);
    errors.add(VeevaVaultError.CLIENT_PROTOCOL);
    errors.add(VeevaVaultError.INACTIVE_USER);
    errors.add(VeevaVaultError.INVALID_DATA);
    errors.add(VeevaVaultError.INVALID_DOCUMENT);
    errors.add(VeevaVaultError.INSUFFICIENT_ACCESS);
    errors.add(VeevaVaultError.IOEXCEPTION);
    errors.add(VeevaVaultError.INVALID_AUTH);
    errors.add(VeevaVaultError.INVALID_SESSION_ID);
    errors.add(VeevaVaultError.JSON_EXCEPTION);
    errors.add(VeevaVaultError.MALFORMED_URL);
    errors.add(VeevaVaultError.METHOD_NOT_SUPPORTED);
    errors.add(VeevaVaultError.NO_PERMISSION);
    errors.add(VeevaVaultError.OPERATION_NOT_ALLOWED);
    errors.add(VeevaVaultError.PARAMETER_REQUIRED);
    errors.add(VeevaVaultError.RESPONSE_TIMEOUT);
    errors.add(VeevaVaultError.SESSION_EXPIRED);
    errors.add(VeevaVaultError.USERNAME_OR_PASSWORD_INCORRECT);
  }
}
