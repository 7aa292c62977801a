package com.calralia.extensions.amqp.api.config;

import com.calralia.extensions.amqp.internal.config.AmqpAckMode;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;

/**
 * The acknowledgment modes a user can choose when consuming messages.
 */
public enum AckMode implements AmqpAckMode {

  /**
   * The message is acked once the flow (or the consume operation) completes successfully, rejected on error.
   */
  AUTO(InternalAckMode.AUTO),

  /**
   * The message is acked by the broker as soon as it is delivered.
   */
  IMMEDIATE(InternalAckMode.IMMEDIATE),

  /**
   * The message is acked or rejected by the ack and reject operations, using its ackId.
   */
  MANUAL(InternalAckMode.MANUAL);

  private final InternalAckMode internalAckMode;

  AckMode(InternalAckMode internalAckMode) {
    this.internalAckMode = internalAckMode;
  }

  @Override
  public InternalAckMode getInternalAckMode() {
    return internalAckMode;
  }
}
