package com.calralia.extensions.amqp.api.exception;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Base exception of the AMQP extension, carrying one of its {@link AmqpError} types.
 */
public class AmqpExtensionException extends ModuleException {

  public AmqpExtensionException(String message, AmqpError errorType) {
    super(message, errorType);
  }

  public AmqpExtensionException(String message, AmqpError errorType, Throwable cause) {
    super(message, errorType, cause);
  }

  /**
   * Keeps the error type of the cause when it is one of this extension's, else uses the given one.
   */
  protected static AmqpError typeOf(Throwable cause, AmqpError defaultType) {
    if (cause instanceof AmqpExtensionException && ((AmqpExtensionException) cause).getType() instanceof AmqpError) {
      return (AmqpError) ((AmqpExtensionException) cause).getType();
    }
    return defaultType;
  }
}
