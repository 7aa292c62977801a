package com.calralia.extensions.amqp.internal.model.message;

import com.rabbitmq.client.AMQP;

/**
 * A message ready to be published: body, AMQP properties (headers included) and the publishing flags and routing key. The
 * routing key may hold several keys separated by commas.
 */
public class Message {

  private final byte[] body;
  private final AMQP.BasicProperties properties;
  private final boolean mandatory;
  private final boolean immediate;
  private final String routingKey;
  private final String exchange;

  public Message(byte[] body, AMQP.BasicProperties properties, boolean mandatory, boolean immediate, String routingKey,
                 String exchange) {
    this.body = body;
    this.properties = properties;
    this.mandatory = mandatory;
    this.immediate = immediate;
    this.routingKey = routingKey;
    this.exchange = exchange;
  }

  public byte[] getBody() {
    return body;
  }

  public AMQP.BasicProperties getProperties() {
    return properties;
  }

  public boolean isMandatory() {
    return mandatory;
  }

  public boolean isImmediate() {
    return immediate;
  }

  public String getRoutingKey() {
    return routingKey;
  }

  public String getExchange() {
    return exchange;
  }
}
