/*
 * A parameter group through which one operation overrides the publisher config. Every field is
 * boxed or a String, so it stays null when unset. AmqpPublisherCommons passes these values as the
 * overrides when it merges them with the config.
 */
package com.calralia.extensions.amqp.internal.publish;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Publishing settings of one operation; each one left unset takes the publisher config's value.
 */
public class AmqpPublishParameters {

  /**
   * Declared, like mandatory, without a matching setting in AmqpPublisherCommons.
   */
  @Parameter
  @Optional
  @Summary("Whether the message must be delivered to a consumer immediately")
  private Boolean immediate;

  @Parameter
  @Optional
  @Summary("Whether the message must be routed to at least one queue")
  private Boolean mandatory;

  @Parameter
  @Optional
  @Summary("Whether the publisher waits for the broker to confirm the message")
  private Boolean requestBrokerConfirms;

  @Parameter
  @Optional
  @Summary("The exchange to which the message is published if it is returned as unroutable")
  private String returnedMessageExchange;

  /**
   * Returns null rather than false when the parameter is unset, so callers must not unbox it
   * without a check.
   */
  public Boolean isImmediate() {
    return immediate;
  }

  public Boolean isMandatory() {
    return mandatory;
  }

  public Boolean isRequestBrokerConfirms() {
    return requestBrokerConfirms;
  }

  public String getReturnedMessageExchange() {
    return returnedMessageExchange;
  }
}
