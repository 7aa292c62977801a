/*
 * Signals a rejected request with the fixed message "Unauthorized request" under UNAUTHORIZED,
 * which Mule groups under SECURITY.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class UnauthorizedAccessException extends Dynamics365Exception {
  public UnauthorizedAccessException() {
    super("Unauthorized request", Dynamics365ErrorType.UNAUTHORIZED);
  }
}
