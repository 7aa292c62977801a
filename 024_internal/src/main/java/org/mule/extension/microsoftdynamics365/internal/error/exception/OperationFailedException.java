/*
 * Wraps a failure as OPERATION_FAILED, reusing the cause's message or "Operation Failed." when it
 * is null. The cause must be non-null.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import java.util.Optional;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class OperationFailedException extends Dynamics365Exception {
  public OperationFailedException(Throwable cause) {
    super(Optional.ofNullable(cause.getMessage()).orElse("Operation Failed."), Dynamics365ErrorType.OPERATION_FAILED, cause);
  }
}
