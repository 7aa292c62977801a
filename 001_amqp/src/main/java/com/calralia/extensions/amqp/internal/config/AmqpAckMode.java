package com.calralia.extensions.amqp.internal.config;

/**
 * Extracts common important features of the {@link AckMode} classes in order to perform a proper Ack of the message.
 *
 */
public interface AmqpAckMode {

  /**
   * Maps a user-facing ack mode to the internal mode that evaluateMessageAck acts on.
   */
  InternalAckMode getInternalAckMode();

}
