package org.mule.runtime.api.connection;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/** Stand-in: the outcome of validating a connection. */
public final class ConnectionValidationResult {

  private final boolean valid;
  private final String message;
  private final Exception exception;
  private final ErrorTypeDefinition<? extends Enum<?>> errorType;

  private ConnectionValidationResult(boolean valid, String message, Exception exception,
                                     ErrorTypeDefinition<? extends Enum<?>> errorType) {
    this.valid = valid;
    this.message = message;
    this.exception = exception;
    this.errorType = errorType;
  }

  public static ConnectionValidationResult success() {
    return new ConnectionValidationResult(true, null, null, null);
  }

  public static ConnectionValidationResult failure(String message, Exception exception) {
    return new ConnectionValidationResult(false, message, exception, null);
  }

  public static ConnectionValidationResult failure(String message, ErrorTypeDefinition<? extends Enum<?>> errorType,
                                                   Exception exception) {
    return new ConnectionValidationResult(false, message, exception, errorType);
  }

  public boolean isValid() {
    return valid;
  }

  public String getMessage() {
    return message;
  }

  public Exception getException() {
    return exception;
  }

  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getErrorType() {
    return Optional.ofNullable(errorType);
  }
}
