/*
 * Tags a JSON failure as PARSE_ERROR, sharing that type with encoding errors; only the "Unable to
 * parse JSON: " prefix differs.
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class JSONParsingException extends Dynamics365Exception {

  public JSONParsingException(Throwable cause) {
    super(String.format("Unable to parse JSON: %s", cause.getMessage()), Dynamics365ErrorType.PARSE_ERROR, cause);
  }
}
