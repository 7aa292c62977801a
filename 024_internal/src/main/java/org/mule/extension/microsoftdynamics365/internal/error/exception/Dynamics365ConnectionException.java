/*
 * Signals a connection failure with a fixed message and the CONNECTIVITY error type, whatever
 * throwable the constructor receives.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class Dynamics365ConnectionException extends Dynamics365Exception {

  private static final long serialVersionUID = -7459573643391575468L;

  public Dynamics365ConnectionException(Throwable e) {
    super("An error occurred during connection.", Dynamics365ErrorType.CONNECTIVITY);
  }
}
