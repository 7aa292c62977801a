package com.calralia.extensions.amqp.api.exception;

/**
 * Carries the error type of its cause when that is an AMQP error, else PUBLISHING.
 */
public class AmqpPublishException extends AmqpExtensionException {

  public AmqpPublishException(String message, Throwable cause) {
    super(message, typeOf(cause, AmqpError.PUBLISHING), cause);
  }
}
