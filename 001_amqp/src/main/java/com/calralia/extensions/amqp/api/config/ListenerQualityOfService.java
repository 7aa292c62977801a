/*
 * Carries the two prefetch limits for listener channels, matching the parameters of a basicQos
 * call. Both default to 0, which the broker reads as no limit.
 */
package com.calralia.extensions.amqp.api.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Prefetch limits applied to the channels of a listener.
 */
public class ListenerQualityOfService {

  @Parameter
  @Optional(defaultValue = "0")
  @Summary("The maximum amount of content (in octets) the broker delivers, 0 for no limit")
  private int prefetchSize;

  /**
   * Only messages not yet acknowledged count toward this limit, so deliveries the broker treats as
   * acked on sending never reach it.
   */
  @Parameter
  @Optional(defaultValue = "0")
  @Summary("The maximum number of unacknowledged messages the broker delivers, 0 for no limit")
  private int prefetchCount;

  public int getPrefetchSize() {
    return prefetchSize;
  }

  public int getPrefetchCount() {
    return prefetchCount;
  }
}
