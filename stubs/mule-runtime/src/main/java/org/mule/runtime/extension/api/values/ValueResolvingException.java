package org.mule.runtime.extension.api.values;

import org.mule.runtime.api.exception.MuleException;

/** Stand-in: values could not be resolved. */
public class ValueResolvingException extends MuleException {

  private final String failureCode;

  public ValueResolvingException(String message, String failureCode) {
    super(message);
    this.failureCode = failureCode;
  }

  public ValueResolvingException(String message, String failureCode, Throwable cause) {
    super(message, cause);
    this.failureCode = failureCode;
  }

  public String getFailureCode() {
    return failureCode;
  }
}
