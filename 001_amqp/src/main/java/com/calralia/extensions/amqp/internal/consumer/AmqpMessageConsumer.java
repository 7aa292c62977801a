package com.calralia.extensions.amqp.internal.consumer;

import com.calralia.extensions.amqp.internal.message.AmqpMessage;

import java.io.IOException;

/**
 * Takes one message from a queue.
 */
public interface AmqpMessageConsumer {

  /**
   * @param correlationId when not null, only a message with this correlation id is taken
   * @return the message received
   */
  AmqpMessage consume(String correlationId) throws IOException, InterruptedException;
}
