package com.calralia.extensions.amqp.internal.connection.channel;

import com.calralia.extensions.amqp.api.exception.AmqpAckException;
import com.calralia.extensions.amqp.api.exception.AmqpDeliveryTagNotFoundException;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.rabbitmq.client.Channel;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the pairing between AMQP acknowledgements with RabbitMQ channels.
 */
public class AmqpChannelManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpChannelManager.class);

  /**
   * Stores channels in use based on a provided ACK ID
   */
  private final Map<String, ChannelInformation> pendingChannels = new HashMap<>();

  /**
   * Stores the count of ACK messages pending for a particular channel
   */
  private final Map<Integer, Integer> acksCountPendingChannels = new HashMap<>();

  /**
   * Stores transaction status information in use based on the current thread.
   *
   */
  private final ThreadLocal<TransactionInformation> transactionInformation = new ThreadLocal<>();

  /**
   * Binds to the calling thread only, and creates its transaction information if absent.
   */
  public void bindToTransaction(Channel channel) {
    getTransactionInformation().setChannel(channel);
  }

  /**
   * Store the mapping between a provided ID and a RabbitMQ Channel.
   *
   * @param ackId the ACK ID
   * @param message the AMQP message
   * @param channel the RabbitMQ channel
   */
  public void registerMessageForAck(String ackId, AmqpMessage message, Channel channel) {
    // On a duplicate ackId the first message and channel are kept and the count is not raised
    // again.
    if (!pendingChannels.containsKey(ackId)) {
      pendingChannels.put(ackId, new ChannelInformation(message, channel));

      Integer countPendingAcks = acksCountPendingChannels.get(channel.getChannelNumber());
      // For example, three messages registered on channel 5 give a count of 3.
      acksCountPendingChannels.put(channel.getChannelNumber(), countPendingAcks == null ? 1 : countPendingAcks + 1);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Registered Message for Channel AckId [" + ackId + "]");
    }
  }

  /**
   * Acknowledges the consumption of a given message
   *
   * @param ackId the unique identifier associated to the channel containing the message to acknowledge
   */
  public void ack(String ackId) throws AmqpAckException {
    // The lookup removes the entry, so each ackId can be acked or rejected once. A second call
    // finds nothing and fails.
    Optional<ChannelInformation> optionalChannel = getChannelInformation(ackId);
    try {
      if (!optionalChannel.isPresent()) {
        LOGGER
            .error("The channel could not be acknowledged. This may be due to: \n" +
                " - The channel has been already acknowledged\n" +
                "- The channel has been recovered\n" +
                " - The given 'ackId' :  [" + ackId + "] is invalid.");
        throw new AmqpDeliveryTagNotFoundException("The channel for the manual acknowledge of the AckId provided was not found");
      }

      Channel channel = optionalChannel.get().getChannel();
      // Acknowledges only this delivery tag (multiple is false), so other unacked deliveries on
      // the channel are left pending.
      channel.basicAck(optionalChannel.get().getMessage().getEnvelope().getDeliveryTag(), false);

      Integer countPendingAcks = acksCountPendingChannels.get(channel.getChannelNumber());

      // The entry is removed at the last pending ack instead of being kept at zero.
      if (countPendingAcks == 1) {
        acksCountPendingChannels.remove(channel.getChannelNumber());
      } else {
        acksCountPendingChannels.put(channel.getChannelNumber(), countPendingAcks - 1);
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Acknowledged Message for Channel with AckId [" + ackId + "]");
      }
    } catch (Exception e) {
      // Every failure, including an unknown ackId, reaches the caller as AmqpAckException with the
      // cause attached.
      throw new AmqpAckException("An error occurred during ack", e);
    }
  }

  /**
   * Retrieves the channel associated to a given AckId.
   *
   * @param ackId the ack identifier
   * @return the channel information
   */
  private Optional<ChannelInformation> getChannelInformation(String ackId) {
    // This is a remove, not a read; callers consume the entry.
    return Optional.ofNullable(pendingChannels.remove(ackId));
  }

  /**
   * Getter for transactionInformation field
   *
   * @return TransactionInformation the transaction information
   */
  public TransactionInformation getTransactionInformation() {
    // Created lazily per thread, so each thread sees only its own channel and status.
    TransactionInformation transactionInformation = this.transactionInformation.get();

    if (transactionInformation == null) {
      transactionInformation = new TransactionInformation();
      this.transactionInformation.set(transactionInformation);
    }
    return transactionInformation;
  }

  public void unbindChannel() {
    // Drops both the channel and the status for this thread. The next access starts fresh, with
    // status NONE.
    this.transactionInformation.remove();
  }

  public Optional<Channel> getTransactedChannel() {
    return Optional.ofNullable(getTransactionInformation().getChannel());
  }

  /**
   * Gets the current {@link TransactionStatus}
   *
   * @return the current {@link TransactionStatus}
   */
  public TransactionStatus getTransactionStatus() {
    TransactionStatus transactionStatus = getTransactionInformation().getTransactionStatus();

    // A thread that never set a status reports NONE, not null.
    return transactionStatus != null ? transactionStatus : TransactionStatus.NONE;
  }

  /**
   * Changes the transaction status
   *
   * @param transactionStatus the new {@link TransactionStatus}
   */
  public void changeTransactionStatus(TransactionStatus transactionStatus) {
    getTransactionInformation().setTransactionStatus(transactionStatus);
  }

  /**
   * Reject messages
   *
   * @param ackId the ACK ID
   * @param requeue Should the reject messages be requeued
   */
  public void reject(String ackId, boolean requeue) {
    // Consumes the entry exactly as ack does, but the pending count for the channel is not changed
    // here.
    Optional<ChannelInformation> optionalChannel = getChannelInformation(ackId);
    try {
      if (!optionalChannel.isPresent()) {
        LOGGER
            .error("The channel could not be acknowledged. This may be due to: \n" +
                " - The channel has been already acknowledged\n" +
                "- The channel has been recovered\n" +
                " - The given 'ackId' :  [" + ackId + "] is invalid.");
        throw new AmqpDeliveryTagNotFoundException("The channel for the manual rejection of the AckId provided was not found");
      }

      Channel channel = optionalChannel.get().getChannel();
      // With requeue set to false, the broker does not redeliver the message.
      channel.basicReject(optionalChannel.get().getMessage().getEnvelope().getDeliveryTag(), requeue);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Acknowledged Message for Channel with AckId [" + ackId + "]");
      }
    } catch (Exception e) {
      throw new AmqpAckException("An error occurred during ack", e);
    }
  }
}
