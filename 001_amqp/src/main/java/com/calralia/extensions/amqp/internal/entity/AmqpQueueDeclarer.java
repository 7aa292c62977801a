package com.calralia.extensions.amqp.internal.entity;

import com.calralia.extensions.amqp.api.model.QueueDefinition;
import com.rabbitmq.client.Channel;

import java.io.IOException;

/**
 * Checks for a queue on the broker and declares it from its definition, binding it to the definition's exchange.
 */
public class AmqpQueueDeclarer {

  private final Channel channel;
  private final QueueDefinition definition;
  private final String queueName;

  public AmqpQueueDeclarer(Channel channel, QueueDefinition definition, String queueName) {
    this.channel = channel;
    this.definition = definition;
    this.queueName = queueName;
  }

  /**
   * A passive declare of a missing queue closes the channel, so the channel must not be used after a false result.
   */
  public boolean queueExists() {
    try {
      channel.queueDeclarePassive(queueName);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * The queue is bound with its own name as binding key.
   */
  public void declareActive() throws IOException {
    channel.queueDeclare(queueName, definition.getRemovalStrategy().isDurable(), false,
                         definition.getRemovalStrategy().isAutoDelete(), null);
    if (definition.getExchangeToBind() != null) {
      channel.queueBind(queueName, definition.getExchangeToBind(), queueName);
    }
  }
}
