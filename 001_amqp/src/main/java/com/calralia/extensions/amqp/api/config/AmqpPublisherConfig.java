/*
 * Holds the publish settings filled in from user configuration. The boxed priority and
 * returnedMessageExchange stay null when not given, while the primitive flags fall back to their
 * declared defaults.
 */
package com.calralia.extensions.amqp.api.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Configuration parameters for publishing messages to an AMQP exchange.
 */
public class AmqpPublisherConfig {

  @Parameter
  @Optional(defaultValue = "PERSISTENT")
  @Summary("The delivery mode to use when publishing to the AMQP broker")
  private DeliveryMode deliveryMode;

  /**
   * An Integer rather than an int, so an unset priority reads as null and stays distinct from an
   * explicit 0.
   */
  @Parameter
  @Optional
  @Summary("The priority to use when publishing to the AMQP broker, if the message sets none")
  private Integer priority;

  @Parameter
  @Optional(defaultValue = "false")
  @Summary("Whether the message must be delivered to a consumer immediately")
  private boolean immediate;

  /**
   * With mandatory set, a message that no queue accepts comes back to the publisher through a
   * return listener instead of being dropped.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Summary("Whether the message must be routed to at least one queue")
  private boolean mandatory;

  /**
   * Confirms need the channel switched to confirm mode with confirmSelect before publishing. A
   * wait then blocks until the broker acks or nacks each outstanding message.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @Summary("Whether the publisher waits for the broker to confirm each message")
  private boolean requestBrokerConfirms;

  @Parameter
  @Optional
  @Summary("The exchange to which messages returned as unroutable are published")
  private String returnedMessageExchange;

  public DeliveryMode getDeliveryMode() {
    return deliveryMode;
  }

  public Integer getPriority() {
    return priority;
  }

  public boolean isImmediate() {
    return immediate;
  }

  public boolean isMandatory() {
    return mandatory;
  }

  public boolean isRequestBrokerConfirms() {
    return requestBrokerConfirms;
  }

  public String getReturnedMessageExchange() {
    return returnedMessageExchange;
  }
}
