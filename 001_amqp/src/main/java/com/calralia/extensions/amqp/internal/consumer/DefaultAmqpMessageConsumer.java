/*
 * Takes one message from a queue by subscribing a one-shot SingleMessageQueueingConsumer on the
 * given channel and waiting up to the timeout for a delivery. The subscription is cancelled
 * whether or not a message came. The delivery is acked here only in immediate-ack mode; in any
 * other mode the caller must settle it by its delivery tag on this same channel. No delivery in
 * time raises a TIMEOUT error.
 */
package com.calralia.extensions.amqp.internal.consumer;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.client.SingleMessageQueueingConsumer;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Delivery;

import java.io.IOException;

/**
 * Consumes a single message from a queue, waiting up to a timeout, then cancels its subscription.
 */
public class DefaultAmqpMessageConsumer implements AmqpMessageConsumer {

  private final Channel channel;
  private final String queue;
  private final long timeout;
  private final InternalAckMode ackMode;
  private final String consumerTag;

  public DefaultAmqpMessageConsumer(Channel channel, String queue, long timeout, InternalAckMode ackMode, String consumerTag) {
    this.channel = channel;
    this.queue = queue;
    this.timeout = timeout;
    this.ackMode = ackMode;
    this.consumerTag = consumerTag;
  }

  @Override
  public AmqpMessage consume(String correlationId) throws IOException, InterruptedException {
    SingleMessageQueueingConsumer consumer = new SingleMessageQueueingConsumer(channel, correlationId);
    // Auto-ack is false so the ack decision below stays with this class. An empty tag asks the
    // broker to generate one, and the returned tag is the one cancelled.
    String tag = channel.basicConsume(queue, false, consumerTag == null ? "" : consumerTag, consumer);
    Delivery delivery;
    try {
      delivery = consumer.nextDelivery(timeout);
    } finally {
      // The broker may already have closed the channel, for instance after a missing queue;
      // cancelling on a closed channel would fail and hide the original error.
      if (channel.isOpen()) {
        channel.basicCancel(tag);
      }
    }
    // A null delivery means the timeout passed with nothing received.
    if (delivery == null) {
      throw new AmqpExtensionException("No message was received from the queue [" + queue + "] within " + timeout + " ms",
                                       AmqpError.TIMEOUT);
    }
    if (ackMode.isImmediateAck()) {
      channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
    }
    return new AmqpMessage(delivery.getEnvelope(), delivery.getProperties(), delivery.getBody());
  }
}
