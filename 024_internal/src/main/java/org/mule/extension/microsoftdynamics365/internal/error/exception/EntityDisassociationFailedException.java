/*
 * Reports a failed disassociation as OPERATION_FAILED, with one fixed message and no cause
 * attached, whatever went wrong.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class EntityDisassociationFailedException extends Dynamics365Exception {

  public EntityDisassociationFailedException() {
    super("The entities could not be disassociated.", Dynamics365ErrorType.OPERATION_FAILED);
  }
}
