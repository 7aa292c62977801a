/*
 * Reports, as OPERATION_FAILED, a create whose response lacked an entity id; the target URI is
 * formatted into the message through its toString.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import java.net.URI;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class EntityCreationFailedException extends Dynamics365Exception {

  public EntityCreationFailedException(URI uri) {
    super(String.format("The entity could not be created at %s: the response has no entity id.", uri), Dynamics365ErrorType.OPERATION_FAILED);
  }
}
