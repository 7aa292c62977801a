package com.calralia.extensions.amqp.internal.entity;

import com.calralia.extensions.amqp.api.model.ExchangeDefinition;
import com.rabbitmq.client.Channel;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks for an exchange on the broker and declares it from its definition.
 */
public class AmqpExchangeDeclarer {

  private final Channel channel;
  private final ExchangeDefinition definition;
  private final String exchangeName;

  public AmqpExchangeDeclarer(Channel channel, ExchangeDefinition definition, String exchangeName) {
    this.channel = channel;
    this.definition = definition;
    this.exchangeName = exchangeName;
  }

  /**
   * The default exchange (empty name) always exists. A passive declare of a missing exchange closes the channel, so the
   * channel must not be used after a false result.
   */
  public boolean exchangeExists() {
    if (StringUtils.isEmpty(exchangeName)) {
      return true;
    }
    try {
      channel.exchangeDeclarePassive(exchangeName);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public void declareActive() throws IOException {
    channel.exchangeDeclare(exchangeName, definition.getType().name().toLowerCase(),
                            definition.getRemovalStrategy().isDurable(), definition.getRemovalStrategy().isAutoDelete(), null);
  }
}
