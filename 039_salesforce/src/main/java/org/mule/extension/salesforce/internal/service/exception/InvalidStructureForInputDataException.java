/*
 * Unchecked exception for input data whose structure is invalid, built from a message and the
 * exception that caused it.
 */
package org.mule.extension.salesforce.internal.service.exception;

public class InvalidStructureForInputDataException extends RuntimeException {

  private static final long serialVersionUID = -1512332910675903276L;

  public InvalidStructureForInputDataException(String message, Exception e) {
    super(message, e);
  }
}
