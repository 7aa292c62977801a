/*
 * OPERATION_FAILED with no cause and the missing key's name formatted in, e.g. "entityId" reads
 * "The key entityId is missing."
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class MissingKeyException extends Dynamics365Exception {

  public MissingKeyException(String key) {
    super(String.format("The key %s is missing.", key), Dynamics365ErrorType.OPERATION_FAILED);
  }
}
