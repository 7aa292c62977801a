/*
 * Runs one subscription of a listener. consume registers a broker callback on a channel, and each
 * delivery passes through onMessage. That method settles the ack according to the manager's ack
 * mode, fills a callback context and hands the message to the flow. Every setting is read back
 * from the owning MultiChannelReceiverManager on each delivery. The expected order is consume,
 * then optionally release to stop taking new work, then cancel to end the subscription.
 */
package com.calralia.extensions.amqp.internal.listener;

import static com.calralia.extensions.amqp.internal.common.AmqpCommons.evaluateMessageAck;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.getMessageAckId;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveMessageContentType;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveMessageEncoding;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveOverride;

import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.connection.channel.TransactionStatus;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.calralia.extensions.amqp.internal.message.AmqpResultFactory;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.InputStream;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes one channel of a listener to its queue and hands every delivery to the source callback, with the channel,
 * delivery tag and reply-to destination kept in the callback context for the listener's response callbacks.
 */
public class MessageReceiverConsumer {

  private static final Logger LOGGER = LoggerFactory.getLogger(MessageReceiverConsumer.class);

  private final MultiChannelReceiverManager manager;
  private final SourceCallback<InputStream, AmqpAttributes> sourceCallback;
  private final AmqpResultFactory resultFactory = new AmqpResultFactory();
  /**
   * Stays null until consume succeeds, which makes cancel a no-op before then. It is volatile so
   * that a value written by consume is visible to whichever thread later calls cancel.
   */
  private volatile String activeConsumerTag;
  /**
   * It is volatile so that a release call is seen by deliveries handled on the client's consumer
   * thread.
   */
  private volatile boolean released;

  MessageReceiverConsumer(MultiChannelReceiverManager manager, SourceCallback<InputStream, AmqpAttributes> sourceCallback) {
    this.manager = manager;
    this.sourceCallback = sourceCallback;
  }

  /**
   * Starts consuming on the channel; IMMEDIATE lets the broker ack on delivery.
   */
  public void consume(Channel channel) throws IOException {
    // Auto-ack is true only in immediate mode. In every other mode each delivery must be acked or
    // rejected on this channel by its tag. The null argument means no consumer arguments are sent.
    activeConsumerTag = channel.basicConsume(manager.getQueueName(), manager.getAckMode().isImmediateAck(),
                                             manager.getConsumerTag(), manager.isNoLocal(), manager.isExclusiveConsumers(),
                                             null, new DefaultConsumer(channel) {

                                               @Override
                                               public void handleDelivery(String consumerTag, Envelope envelope,
                                                                          AMQP.BasicProperties properties, byte[] body)
                                                   throws IOException {
                                                 onMessage(channel, new AmqpMessage(envelope, properties, body));
                                               }
                                             });
  }

  public void cancel(Channel channel) throws IOException {
    // This skips the cancel when consume never succeeded or the channel is already closed, because
    // basicCancel needs an open channel.
    if (activeConsumerTag != null && channel.isOpen()) {
      channel.basicCancel(activeConsumerTag);
    }
  }

  /**
   * After release, deliveries still arriving are put back on the queue.
   */
  public void release() {
    released = true;
  }

  private void onMessage(Channel channel, AmqpMessage message) throws IOException {
    long deliveryTag = message.getEnvelope().getDeliveryTag();
    // A released consumer keeps receiving deliveries until its cancel reaches the broker. In
    // immediate mode the broker has already acked them, so they are only ignored here.
    if (released) {
      if (!manager.getAckMode().isImmediateAck()) {
        channel.basicReject(deliveryTag, true);
      }
      return;
    }
    InternalAckMode ackMode = manager.getAckMode();
    AmqpChannelManager channelManager = manager.getChannelManager();
    // The ack id built from the channel and delivery tag is passed into the result handed to the
    // flow.
    String ackId = getMessageAckId(channel, deliveryTag);
    // resolveOverride chooses between the config value and the listener value, and
    // resolveMessageContentType then weighs the message's own property against that choice.
    // Encoding follows the same scheme.
    String contentType = resolveMessageContentType(message.getProperties().getContentType(),
                                                   resolveOverride(manager.getConfigContentType(),
                                                                   manager.getInboundContentType()));
    String encoding = resolveMessageEncoding(message.getProperties().getContentEncoding(),
                                             resolveOverride(manager.getConfigEncoding(), manager.getInboundEncoding()));

    SourceCallbackContext context = sourceCallback.createContext();
    // The channel was put into transactional mode at start, so the ack that follows stays pending
    // until the transaction is committed or rolled back.
    if (ackMode == InternalAckMode.TRANSACTED) {
      // The delivery's channel is the transaction's channel; the host commits or rolls it back through the connection.
      channelManager.bindToTransaction(channel);
      channelManager.changeTransactionStatus(TransactionStatus.STARTED);
      try {
        // ConnectionException is wrapped because onMessage and handleDelivery declare only
        // IOException.
        context.bindConnection(manager.getConnection());
      } catch (ConnectionException e) {
        throw new IOException(e);
      }
    }
    // Acking happens before the flow runs. The TRANSACTED branch of the catch below relies on this
    // order, since it must undo that ack before it can reject.
    evaluateMessageAck(channel, message, channelManager, ackMode, ackId);

    // Delivery tags are valid only on the channel that received them, so both values are kept for
    // the response callbacks to ack, reject or reply.
    context.addVariable(AmqpListener.AMQP_CHANNEL, channel);
    context.addVariable(AmqpListener.AMQP_DELIVERY_TAG, deliveryTag);
    if (message.getProperties().getReplyTo() != null) {
      context.addVariable(AmqpListener.REPLY_TO_DESTINATION_VAR, message.getProperties().getReplyTo());
    }
    if (message.getProperties().getCorrelationId() != null) {
      context.setCorrelationId(message.getProperties().getCorrelationId());
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Received message with ackId [" + ackId + "] from queue [" + manager.getQueueName() + "]");
    }
    try {
      // Failures are caught so that one bad delivery does not propagate into the client's consumer
      // thread.
      sourceCallback.handle(resultFactory.createResult(message, contentType, encoding, ackId), context);
    } catch (Exception e) {
      LOGGER.error("The message with ackId [" + ackId + "] could not be handed to the flow", e);
      // In TRANSACTED mode the rollback discards the uncommitted ack, and the requeueing reject is
      // then committed on its own. In other non-immediate modes the reject is sent directly. In
      // immediate mode the message was already acked and nothing is sent.
      if (ackMode == InternalAckMode.TRANSACTED) {
        // takes back the ack made in the transaction, so that the delivery can be rejected
        channel.txRollback();
        channel.basicReject(deliveryTag, true);
        channel.txCommit();
      } else if (!ackMode.isImmediateAck()) {
        channel.basicReject(deliveryTag, true);
      }
    }
  }
}
