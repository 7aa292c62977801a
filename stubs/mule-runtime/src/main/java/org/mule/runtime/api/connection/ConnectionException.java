package org.mule.runtime.api.connection;

import java.util.Optional;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/** Stand-in: a connection could not be made or was lost. */
public class ConnectionException extends MuleException {

  private ErrorTypeDefinition<? extends Enum<?>> errorType;
  private Object connection;

  public ConnectionException(String message) {
    super(message);
  }

  public ConnectionException(I18nMessage message) {
    super(message);
  }

  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }

  public ConnectionException(I18nMessage message, Throwable cause) {
    super(message, cause);
  }

  public ConnectionException(Throwable cause) {
    super(cause);
  }

  public ConnectionException(Throwable cause, Object connection) {
    super(cause);
    this.connection = connection;
  }

  public ConnectionException(String message, Throwable cause, ErrorTypeDefinition<? extends Enum<?>> errorType) {
    super(message, cause);
    this.errorType = errorType;
  }

  public ConnectionException(String message, Throwable cause, ErrorTypeDefinition<? extends Enum<?>> errorType,
                             Object connection) {
    this(message, cause, errorType);
    this.connection = connection;
  }

  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getErrorType() {
    return Optional.ofNullable(errorType);
  }

  public Optional<Object> getConnection() {
    return Optional.ofNullable(connection);
  }
}
