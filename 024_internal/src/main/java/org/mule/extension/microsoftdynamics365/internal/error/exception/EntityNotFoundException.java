/*
 * Maps an OData client error to NOT_FOUND, reusing its message and keeping it as cause, which must
 * be non-null.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class EntityNotFoundException extends Dynamics365Exception {

  public EntityNotFoundException(ODataClientErrorException cause) {
    super(cause.getMessage(), Dynamics365ErrorType.NOT_FOUND, cause);
  }
}
