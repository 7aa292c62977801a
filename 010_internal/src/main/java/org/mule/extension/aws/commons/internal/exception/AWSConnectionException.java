/*
 * Unchecked failure in connection setup; connect turns it into a ConnectionException, validate
 * into a failure result.
 */
package org.mule.extension.aws.commons.internal.exception;

public class AWSConnectionException extends RuntimeException {

  public AWSConnectionException(String message) {
    super(message);
  }

  public AWSConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
