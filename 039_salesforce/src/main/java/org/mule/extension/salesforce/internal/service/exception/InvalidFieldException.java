/*
 * Unchecked exception for invalid or missing fields, built from a message alone or from a message
 * and its cause.
 */
package org.mule.extension.salesforce.internal.service.exception;

public class InvalidFieldException extends RuntimeException {

  private static final long serialVersionUID = 4774723829874388346L;

  public InvalidFieldException(String message, Exception cause) {
    super(message, cause);
  }

  public InvalidFieldException(String message) {
    super(message);
  }
}
