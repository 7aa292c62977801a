package com.calralia.extensions.amqp.api.exception;

/**
 * Carries the error type of its cause when that is an AMQP error, else ACKING.
 */
public class AmqpAckException extends AmqpExtensionException {

  public AmqpAckException(String message, Throwable cause) {
    super(message, typeOf(cause, AmqpError.ACKING), cause);
  }
}
