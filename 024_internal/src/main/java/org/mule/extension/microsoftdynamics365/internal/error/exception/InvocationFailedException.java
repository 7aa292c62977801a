/*
 * Tags a failed request as CONNECTIVITY, the same type as protocol errors; only the "The request
 * failed: " prefix tells them apart.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class InvocationFailedException extends Dynamics365Exception {

  public InvocationFailedException(Throwable cause) {
    super(String.format("The request failed: %s", cause.getMessage()), Dynamics365ErrorType.CONNECTIVITY, cause);
  }
}
