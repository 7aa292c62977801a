/*
 * Describes how a queue is declared: a removal strategy, defaulting to EXPLICIT, that supplies the
 * durable and auto-delete flags, and an optional exchange name to bind to. It may appear top-level
 * or inline.
 */
package com.calralia.extensions.amqp.api.model;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

@Alias("queue-definition")
@TypeDsl(allowTopLevelDefinition = true, allowInlineDefinition = true)
public class QueueDefinition {

  /**
   * With EXPLICIT the queue is durable and not auto-deleted, per RemovalStrategy.
   */
  @Parameter
  @Optional(defaultValue = "EXPLICIT")
  @Summary("Defines when the declared queue must be removed from the broker.")
  private RemovalStrategy removalStrategy;

  /**
   * Null when omitted, as it has no default value.
   */
  @Parameter
  @Optional
  @Summary("Defines the exchange to bind the queue to.")
  private String exchangeToBind;

  public RemovalStrategy getRemovalStrategy() {
    return removalStrategy;
  }

  public void setRemovalStrategy(RemovalStrategy removalStrategy) {
    this.removalStrategy = removalStrategy;
  }

  public String getExchangeToBind() {
    return exchangeToBind;
  }

  public void setExchangeToBind(String exchangeToBind) {
    this.exchangeToBind = exchangeToBind;
  }

}
