/*
 * A fixed OPERATION_FAILED error with no cause, whose message says a bound action needs both the
 * entity type and the id.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class MissingBoundElementException extends Dynamics365Exception {

  public MissingBoundElementException() {
    super("A bound action needs both the bound entity type and the bound entity id.", Dynamics365ErrorType.OPERATION_FAILED);
  }
}
