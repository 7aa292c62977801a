package org.mule.extension.ldap.internal.error;

/**
 * Payload of the error message of an {@link org.mule.extension.ldap.internal.error.exception.LDAPException}: the error type
 * and the message.
 */
public class ErrorContent {

  private final String errorType;
  private final String message;

  public ErrorContent(String errorType, String message) {
    this.errorType = errorType;
    this.message = message;
  }

  public String getErrorType() {
    return errorType;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return errorType + ": " + message;
  }
}
