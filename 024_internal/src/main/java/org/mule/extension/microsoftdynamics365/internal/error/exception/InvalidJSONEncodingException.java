/*
 * Tags a failure as PARSE_ERROR, writing "Invalid encoding: " before the cause's message, or
 * before "null" when it has none.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class InvalidJSONEncodingException extends Dynamics365Exception {

  public InvalidJSONEncodingException(Throwable cause) {
    super(String.format("Invalid encoding: %s", cause.getMessage()), Dynamics365ErrorType.PARSE_ERROR, cause);
  }
}
