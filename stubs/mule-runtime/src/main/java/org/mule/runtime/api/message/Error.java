package org.mule.runtime.api.message;

/** Stand-in: an error a flow raised. */
public interface Error {

  Throwable getCause();

  default String getDescription() {
    return getCause() == null ? null : getCause().getMessage();
  }

  default ErrorType getErrorType() {
    return null;
  }
}
