package com.calralia.extensions.amqp.internal.connection;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.consumer.AmqpMessageConsumer;
import com.calralia.extensions.amqp.internal.consumer.DefaultAmqpMessageConsumer;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.Disposable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a RabbitMQ {@link Connection}, creating channels and consumers over it.
 */
public class AmqpConnection implements Disposable {

  /**
   * Debug logging here is guarded, so building the message costs nothing when debug is off.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConnection.class);

  /**
   * The underlying java client connection
   */
  protected Connection connection;

  /**
   * Handles the status of channels.
   */
  @Inject
  private AmqpChannelManager amqpChannelManager;

  public AmqpConnection(Connection connection) {
    this.connection = connection;
  }

  /**
   * Creates an AMPQ channel over the connection
   *
   * @return a channel
   * @throws IOException if an error occurs obtaining a channel
   */
  public Channel createChannel() throws IOException {
    Channel channel = connection.createChannel();
    // The RabbitMQ client returns null instead of throwing when the connection has no free channel
    // number, so that case is mapped to NO_CHANNEL_AVAILABLE here.
    if (channel == null) {
      throw new AmqpExtensionException("Error creating channels. No available channels",
                                       AmqpError.NO_CHANNEL_AVAILABLE);
    }
    return channel;
  }

  /**
   * Creates a {@link AmqpMessageConsumer} to capture messages from a RabbitMQ queue.
   *
   * @param channel the channel from which consumers are taken
   * @param queue the name of the queue from which the consumer will receive messages.
   * @return AmqpMessageConsumer the consumer
   */
  public AmqpMessageConsumer createConsumer(Channel channel, String queue, long timeout, InternalAckMode ackMode) {
    // No consumer tag is passed, so the consumer is built with a null tag.
    return new DefaultAmqpMessageConsumer(channel, queue, timeout, ackMode, null);
  }

  /**
   * Creates a {@link AmqpMessageConsumer} to capture messages from a RabbitMQ queue.
   *
   * @param channel the channel from which consumers are taken
   * @param queue the name of the queue from which the consumer will receive messages.
   * @param consumerTag the consumerTag
   * @return AmqpMessageConsumer the consumer
   */
  public AmqpMessageConsumer createConsumer(Channel channel, String queue, long timeout, String consumerTag,
                                            InternalAckMode ackMode) {
    return new DefaultAmqpMessageConsumer(channel, queue, timeout, ackMode, consumerTag);
  }

  @Override
  public void dispose() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Disposing AMQP Connection: " + connection);
    }
    // An IOException from close is only logged at debug level, so dispose never reports it to the
    // caller.
    try {
      connection.close();
      // The field is cleared only after close succeeds; if close throws, the reference is kept.
      connection = null;
    } catch (IOException ex) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Error disposing AMQP connection: ", ex);
      }
    }
  }

  /**
   * The manager is set by field injection, not by the constructor, so it stays null until the
   * container injects it.
   */
  protected AmqpChannelManager getAmqpChannelManager() {
    return amqpChannelManager;
  }

}
