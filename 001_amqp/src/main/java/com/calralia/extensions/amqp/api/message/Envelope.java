/*
 * Immutable, serializable delivery metadata: a delivery tag, a redeliver flag, an exchange and a
 * routing key, all fixed at construction and exposed as optional parameters.
 */
package com.calralia.extensions.amqp.api.message;

import java.io.Serializable;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class Envelope implements Serializable {

  private static final long serialVersionUID = -5482581086174896771L;

  /**
   * A primitive, so it cannot be null, unlike exchange and routingKey.
   */
  @Parameter
  @Optional
  final private long deliveryTag;

  @Parameter
  @Optional
  final private boolean redeliver;

  @Parameter
  @Optional
  final private String exchange;

  @Parameter
  @Optional
  final private String routingKey;

  /**
   * The parameters go tag, redeliver, exchange, routing key; swapping the two strings still
   * compiles.
   */
  public Envelope(long deliveryTag, boolean redeliver, String exchange, String routingKey) {
    this.deliveryTag = deliveryTag;
    this.exchange = exchange;
    this.redeliver = redeliver;
    this.routingKey = routingKey;
  }

  public long getDeliveryTag() {
    return deliveryTag;
  }

  public boolean isRedeliver() {
    return redeliver;
  }

  public String getExchange() {
    return exchange;
  }

  public String getRoutingKey() {
    return routingKey;
  }
}
