package com.calralia.extensions.amqp.internal.client;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A consumer that queues the deliveries it receives until they are taken with {@link #nextDelivery(long)}.
 */
public class QueueingConsumer extends DefaultConsumer {

  private final BlockingQueue<Delivery> queue = new LinkedBlockingQueue<>();
  private volatile ShutdownSignalException shutdown;
  private static final Delivery POISON = new Delivery(null, null, null);

  public QueueingConsumer(Channel channel) {
    super(channel);
  }

  @Override
  public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
      throws IOException {
    queue.add(new Delivery(envelope, properties, body));
  }

  @Override
  public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
    shutdown = sig;
    queue.add(POISON);
  }

  private Delivery checked(Delivery delivery) {
    if (delivery == POISON) {
      queue.add(POISON);
      throw shutdown;
    }
    return delivery;
  }

  /**
   * Waits up to timeout milliseconds for the next delivery; null when none arrived in time.
   *
   * @throws ShutdownSignalException if the channel was shut down and nothing is queued
   */
  public Delivery nextDelivery(long timeout) throws InterruptedException {
    Delivery delivery = queue.poll();
    if (delivery == null && shutdown != null) {
      throw shutdown;
    }
    return checked(delivery != null ? delivery : queue.poll(timeout, TimeUnit.MILLISECONDS));
  }
}
