package com.calralia.extensions.amqp.internal.config;

/**
 * Represents states where a message must be Acked in order to be released from the server.
 *
 */

public enum InternalAckMode {

  /**
   * Only IMMEDIATE reports isImmediateAck as true. MANUAL and TRANSACTED are handled in
   * evaluateMessageAck; AUTO is not acted on there.
   */
  IMMEDIATE(true), AUTO(false), MANUAL(false), TRANSACTED(false);

  private final boolean autoAck;

  InternalAckMode(boolean autoAck) {
    this.autoAck = autoAck;
  }

  public boolean isImmediateAck() {
    return autoAck;
  }

}
