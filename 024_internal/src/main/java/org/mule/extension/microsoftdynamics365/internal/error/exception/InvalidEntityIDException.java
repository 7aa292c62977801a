/*
 * Wraps any failure as OPERATION_FAILED and prefixes its message; a cause with a null message
 * yields "Invalid entity id: null".
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class InvalidEntityIDException extends Dynamics365Exception {

  public InvalidEntityIDException(Throwable cause) {
    super(String.format("Invalid entity id: %s", cause.getMessage()), Dynamics365ErrorType.OPERATION_FAILED, cause);
  }
}
