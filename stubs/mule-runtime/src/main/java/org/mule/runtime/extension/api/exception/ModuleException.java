package org.mule.runtime.extension.api.exception;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/** Stand-in: an extension's error, carrying its error type. */
public class ModuleException extends MuleRuntimeException {

  private final ErrorTypeDefinition<? extends Enum<?>> type;

  public <T extends Enum<T>> ModuleException(ErrorTypeDefinition<T> errorTypeDefinition, Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
    this.type = errorTypeDefinition;
  }

  public <T extends Enum<T>> ModuleException(String message, ErrorTypeDefinition<T> errorTypeDefinition) {
    super(message);
    this.type = errorTypeDefinition;
  }

  public <T extends Enum<T>> ModuleException(String message, ErrorTypeDefinition<T> errorTypeDefinition,
                                             Throwable cause) {
    super(message, cause);
    this.type = errorTypeDefinition;
  }

  public ErrorTypeDefinition<? extends Enum<?>> getType() {
    return type;
  }
}
