package org.mule.extension.soap.api.exception;

/**
 * Exception that indicates the given exception in any of the steps when initializing the validator.
 */
public class ValidatorInitializationException extends RuntimeException {

  /**
   * Unchecked, so setup failures can leave start() and the WSDL builder without throws clauses.
   * The fixed id keeps serialized forms compatible.
   */
  private static final long serialVersionUID = -5026203051924817832L;

  /**
   * Creates a new instance with the given Message.
   *
   * @param message The validation exception message.
   */
  public ValidatorInitializationException(String message) {
    super(message);
  }

  /**
   * Creates a new instance that wraps the {@code rootException} that was thrown.
   *
   * @param message the message for this {@link ValidatorInitializationException}
   * @param rootException the exception whose cause would be wrapped.
   */
  public ValidatorInitializationException(String message, Throwable rootException) {
    super(message, rootException);
  }

}
