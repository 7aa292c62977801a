/*
 * Built from a message alone, with no cause, so its stack trace starts where it is thrown.
 */
package com.calralia.extensions.amqp.api.exception;

/**
 * Carries the EXCHANGE_NOT_FOUND error type.
 */
public class AmqpExchangeNotFoundException extends AmqpExtensionException {

  public AmqpExchangeNotFoundException(String message) {
    super(message, AmqpError.EXCHANGE_NOT_FOUND);
  }
}
