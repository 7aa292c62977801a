/*
 * Holds one received delivery as the client library supplied it, with its envelope carrying the
 * delivery tag, its properties and its raw body. The references are kept as given and are passed
 * on to the consumers and the result factory.
 */
package com.calralia.extensions.amqp.internal.message;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

/**
 * A message as received from the broker: its envelope, properties and body.
 */
public class AmqpMessage {

  private final Envelope envelope;
  private final AMQP.BasicProperties properties;
  private final byte[] body;

  public AmqpMessage(Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
    this.envelope = envelope;
    this.properties = properties;
    this.body = body;
  }

  public Envelope getEnvelope() {
    return envelope;
  }

  public AMQP.BasicProperties getProperties() {
    return properties;
  }

  /**
   * This returns the stored array itself, so any change made by a caller is seen by every other
   * holder.
   */
  public byte[] getBody() {
    return body;
  }
}
