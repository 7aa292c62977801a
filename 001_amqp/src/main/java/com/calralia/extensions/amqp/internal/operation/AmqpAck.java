package com.calralia.extensions.amqp.internal.operation;

import com.calralia.extensions.amqp.api.exception.AmqpAckException;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;

import javax.inject.Inject;

import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class groups together all the ack operations available for the AMQP module
 *
 */
public final class AmqpAck {

  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpAck.class);

  @Inject
  private AmqpChannelManager channelManager;

  /**
   * Acknowledges a message consumed with ackMode MANUAL.
   *
   * @param ackId the AckId of the message to be acknowledged.
   * @throws AmqpExtensionException
   */
  public void ack(@Summary("The AckId of the message to be acknowledged") String ackId) throws AmqpExtensionException {
    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Begin [ack] for message : [" + ackId + "]");
      }
      channelManager.ack(ackId);
    } catch (Exception e) {
      throw new AmqpAckException(String.format("An error occurred while acknowledging a message with ackId: %s", ackId), e);
    }
  }
}
