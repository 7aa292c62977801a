package com.calralia.extensions.amqp.api.exception;

/**
 * Carries the error type of its cause when that is an AMQP error, else CONSUMING.
 */
public class AmqpPublishConsumeException extends AmqpExtensionException {

  public AmqpPublishConsumeException(String message, Throwable cause) {
    super(message, typeOf(cause, AmqpError.CONSUMING), cause);
  }
}
