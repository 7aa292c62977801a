/*
 * Unchecked exception for an invalid SObject; its single constructor always takes both a message
 * and a cause.
 */
package org.mule.extension.salesforce.internal.service.exception;

public class InvalidSObjectException extends RuntimeException {

  private static final long serialVersionUID = 2871361384768404997L;

  public InvalidSObjectException(String message, Exception cause) {
    super(message, cause);
  }
}
