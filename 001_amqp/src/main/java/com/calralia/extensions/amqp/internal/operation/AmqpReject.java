package com.calralia.extensions.amqp.internal.operation;

import com.calralia.extensions.amqp.api.exception.AmqpAckException;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpRejectErrorTypeProvider;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;

import javax.inject.Inject;

import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class groups together all the reject operations available for the AMQP module
 *
 */
public final class AmqpReject {

  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpReject.class);

  /**
   * Calls go through the injected channel manager, which is handed the ackId.
   */
  @Inject
  private AmqpChannelManager channelManager;

  /**
   * @param ackId the AckId of the message to be rejected.
   * @param requeue a boolean to indicate if the rejected message should be returned to the pool of messages to be consumed.
   * @throws AmqpExtensionException
   */
  @Throws(AmqpRejectErrorTypeProvider.class)
  public void reject(@Summary("Deliver Tag of the message to be rejected") String ackId,
                     @Summary("Indicates whether the rejected message has to be requeued") boolean requeue)
      throws AmqpExtensionException {
    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Begin [reject] for message : [" + ackId + "]");
      }

      // The ackId is passed to the channel manager, and requeue is passed on unchanged.
      channelManager.reject(ackId, requeue);
    } catch (Exception e) {
      String msg =
          String.format("An error occurred while rejecting  a message with ackId: %s", ackId, e.getMessage());
      // Any failure leaves as AmqpAckException with the original exception as its cause.
      throw new AmqpAckException(msg, e);
    }
  }
}
