/*
 * Unchecked exception for invalid or missing IDs, built with or without an underlying cause.
 */
package org.mule.extension.salesforce.internal.service.exception;

public class InvalidIdException extends RuntimeException {

  public InvalidIdException(String message, Exception cause) {
    super(message, cause);
  }

  public InvalidIdException(String message) {
    super(message);
  }
}
