package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Base of the connector's errors: a message and one of its error types.
 */
public class Dynamics365Exception extends ModuleException {

  private static final long serialVersionUID = 3284615207145693125L;

  public Dynamics365Exception(String message, Dynamics365ErrorType errorType) {
    super(message, errorType);
  }

  public Dynamics365Exception(String message, Dynamics365ErrorType errorType, Throwable cause) {
    super(message, errorType, cause);
  }
}
