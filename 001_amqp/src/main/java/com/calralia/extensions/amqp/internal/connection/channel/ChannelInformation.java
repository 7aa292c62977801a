package com.calralia.extensions.amqp.internal.connection.channel;

import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.rabbitmq.client.Channel;

/**
 * Pairs an AMQP message with the {@link Channel} it was received on.
 */
final class ChannelInformation {

  /**
   * The envelope's delivery tag is what ack and reject send on the paired channel.
   */
  private AmqpMessage message;
  private Channel channel;

  ChannelInformation(AmqpMessage message, Channel channel) {
    this.message = message;
    this.channel = channel;
  }

  AmqpMessage getMessage() {
    return message;
  }

  Channel getChannel() {
    return channel;
  }

}
