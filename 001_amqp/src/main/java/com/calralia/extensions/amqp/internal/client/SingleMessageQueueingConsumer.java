/*
 * Accepts at most one delivery on a channel and, when an expected correlation id is given, only a
 * delivery that carries that id. An accepted delivery is passed to the superclass handler; every
 * other delivery is rejected and requeued on the broker.
 */
package com.calralia.extensions.amqp.internal.client;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An AMQP specific QueuingConsumer that only receives a single Message.
 */
public final class SingleMessageQueueingConsumer extends QueueingConsumer {

  private final AtomicBoolean received;
  private String correlationId;

  public SingleMessageQueueingConsumer(final Channel channel, final String correlationId) {
    super(channel);
    this.correlationId = correlationId;
    this.received = new AtomicBoolean();
  }

  @Override
  public void handleDelivery(final String consumerTag, final Envelope envelope,
                             final AMQP.BasicProperties properties, final byte[] body) throws IOException {
    // A delivery is taken only while nothing has been taken yet and its correlation id fits. For
    // example, with "abc" expected, a delivery carrying "xyz" goes to the reject branch.
    if (!received.get() && !isInvalidCorrelationId(properties)) {
      received.set(true);
      super.handleDelivery(consumerTag, envelope, properties, body);
    } else {
      // A requeue flag of true returns the message to the queue, so another consumer can still
      // receive it.
      getChannel().basicReject(envelope.getDeliveryTag(), true);
    }
  }

  private boolean isInvalidCorrelationId(final AMQP.BasicProperties properties) {
    // A null expected id accepts any delivery, even one without a correlation id. A non-null
    // expected id rejects a delivery that has none, because equals(null) is false.
    return correlationId != null && !correlationId.equals(properties.getCorrelationId());
  }
}
