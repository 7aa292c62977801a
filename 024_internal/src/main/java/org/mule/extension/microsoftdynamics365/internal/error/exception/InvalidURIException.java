/*
 * Reports an unparsable URI under PARSE_ERROR and keeps the cause, for example "abc" gives "Unable
 * to parse URI abc."
 */
package org.mule.extension.microsoftdynamics365.internal.error.exception;

import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;

public class InvalidURIException extends Dynamics365Exception {
  public InvalidURIException(String uri, Throwable cause) {
    super(String.format("Unable to parse URI %s.", uri), Dynamics365ErrorType.PARSE_ERROR, cause);
  }
}
