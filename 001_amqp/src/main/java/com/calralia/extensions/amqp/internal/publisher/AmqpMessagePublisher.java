package com.calralia.extensions.amqp.internal.publisher;

import com.calralia.extensions.amqp.internal.model.message.Message;

/**
 * Publishes a {@link Message} to the broker.
 */
public interface AmqpMessagePublisher {

  void publish(Message message);
}
