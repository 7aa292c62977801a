/*
 * Holds the consume settings the host fills in from user configuration. When a value is omitted,
 * the SDK annotations supply the default, and each field is only read after injection.
 */
package com.calralia.extensions.amqp.api.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Configuration parameters for consuming messages from an AMQP queue.
 */
public class AmqpConsumerConfig {

  @Parameter
  @Optional(defaultValue = "AUTO")
  @Summary("The acknowledgment mode to use when consuming from the AMQP broker.")
  private AckMode ackMode;

  /**
   * An int, so an instance built without the SDK holds 0 here rather than the default 4.
   */
  @Parameter
  @Optional(defaultValue = "4")
  @Summary("The number of channels that are spawned per listener to receive AMQP messages.")
  private int numberOfConsumers;

  /**
   * Maps to the AMQP exclusive consume flag. While such a consumer holds the queue, the broker
   * refuses any other consumer on it.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Summary("Whether the consumers are the only ones allowed to consume from the queue.")
  private boolean exclusiveConsumers;

  @Parameter
  @Optional(defaultValue = "false")
  @Summary("Whether messages published on the same connection must not be delivered to the consumers.")
  private boolean noLocal;

  public AckMode getAckMode() {
    return ackMode;
  }

  public int getNumberOfConsumers() {
    return numberOfConsumers;
  }

  public boolean isExclusiveConsumers() {
    return exclusiveConsumers;
  }

  public boolean isNoLocal() {
    return noLocal;
  }
}
