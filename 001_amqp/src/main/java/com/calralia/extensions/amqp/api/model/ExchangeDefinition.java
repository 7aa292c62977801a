/*
 * Describes how an exchange is declared: its type and a removal strategy whose flags give the
 * durable and auto-delete values. It can be written top-level or inline, and the framework fills
 * in EXPLICIT and FANOUT when the parameters are omitted.
 */
package com.calralia.extensions.amqp.api.model;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@Alias("exchange-defintiion")
@TypeDsl(allowTopLevelDefinition = true, allowInlineDefinition = true)
public class ExchangeDefinition {

  @Parameter
  @Optional(defaultValue = "EXPLICIT")
  private RemovalStrategy removalStrategy;

  @Parameter
  @Optional(defaultValue = "FANOUT")
  private ExchangeType type;

  public RemovalStrategy getRemovalStrategy() {
    return removalStrategy;
  }

  public void setRemovalStrategy(RemovalStrategy removalStrategy) {
    this.removalStrategy = removalStrategy;
  }

  public ExchangeType getType() {
    return type;
  }

  public void setType(ExchangeType exchangeType) {
    this.type = exchangeType;
  }

}
