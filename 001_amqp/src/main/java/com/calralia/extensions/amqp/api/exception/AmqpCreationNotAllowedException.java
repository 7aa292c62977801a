/*
 * Takes only a message and attaches no cause, unlike the exceptions whose type is chosen through
 * typeOf.
 */
package com.calralia.extensions.amqp.api.exception;

/**
 * Carries the CREATION_NOT_ALLOWED error type.
 */
public class AmqpCreationNotAllowedException extends AmqpExtensionException {

  public AmqpCreationNotAllowedException(String message) {
    super(message, AmqpError.CREATION_NOT_ALLOWED);
  }
}
