/*
 * Tags a failure as CONNECTIVITY with "HTTP protocol error: " before the cause's message, and
 * keeps the cause attached.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class InvalidProtocolException extends Dynamics365Exception {

  public InvalidProtocolException(Throwable cause) {
    super(String.format("HTTP protocol error: %s", cause.getMessage()), Dynamics365ErrorType.CONNECTIVITY, cause);
  }
}
