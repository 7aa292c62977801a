/*
 * A fixed OPERATION_FAILED error with no cause and no mention of which method was rejected.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class UnsupportedHTTPMethodException extends Dynamics365Exception {

  public UnsupportedHTTPMethodException() {
    super("Unsupported HTTP method.", Dynamics365ErrorType.OPERATION_FAILED);
  }
}
