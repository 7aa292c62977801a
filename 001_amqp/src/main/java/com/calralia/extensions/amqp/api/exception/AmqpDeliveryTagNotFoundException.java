/*
 * Has a fixed type and no cause, so its type never follows another error the way typeOf-based
 * exceptions do.
 */
package com.calralia.extensions.amqp.api.exception;

/**
 * Carries the DELIVER_TAG_NOT_FOUND error type.
 */
public class AmqpDeliveryTagNotFoundException extends AmqpExtensionException {

  public AmqpDeliveryTagNotFoundException(String message) {
    super(message, AmqpError.DELIVER_TAG_NOT_FOUND);
  }
}
