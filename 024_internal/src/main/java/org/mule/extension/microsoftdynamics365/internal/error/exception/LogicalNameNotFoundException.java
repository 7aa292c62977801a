/*
 * Reports NOT_FOUND with no cause, with the logical name formatted in, so "foo" reads "No entity
 * found for the logical name foo."
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class LogicalNameNotFoundException extends Dynamics365Exception {

  public LogicalNameNotFoundException(String logicalName) {
    super(String.format("No entity found for the logical name %s.", logicalName), Dynamics365ErrorType.NOT_FOUND);
  }
}
