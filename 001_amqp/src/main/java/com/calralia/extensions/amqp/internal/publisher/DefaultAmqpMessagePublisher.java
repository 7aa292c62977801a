/*
 * A publisher is built through its Builder with a channel, target exchange, confirm flag and
 * returned-message exchange, and publish is then called per Message. Each publish call decides
 * whether to wait for the broker, attaches a ReturnListener for that call only, and loops over the
 * routing keys. After each publish it checks the confirm and then the returned flag. The listener
 * only sets a flag shared with the loop, and handleReturned acts on that flag on the calling
 * thread. Client IO and timeout errors become PUBLISHING, and a negative confirm becomes
 * NOT_CONFIRMED.
 */
package com.calralia.extensions.amqp.internal.publisher;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpUnroutableMessageException;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.calralia.extensions.amqp.internal.model.message.Message;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ReturnListener;

import java.io.IOException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes a message once per routing key (the message's routing key holds them separated by commas).
 * <p>
 * With broker confirms requested, or with a mandatory message, the channel is put in confirm mode and the publisher waits for
 * the broker: the broker returns an unroutable mandatory message before confirming it. A returned message is published again to
 * the returned-message exchange when one is set, else it fails with UNROUTABLE_MESSAGE. A transacted channel cannot confirm, so
 * it publishes without waiting.
 */
public class DefaultAmqpMessagePublisher implements AmqpMessagePublisher {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAmqpMessagePublisher.class);
  /**
   * The maximum wait for each routing key's confirm, 30 seconds. When it runs out, waitForConfirms
   * throws TimeoutException, which becomes a PUBLISHING error.
   */
  private static final long CONFIRM_TIMEOUT_MILLIS = 30000;

  private final Channel channel;
  private final String exchangeName;
  private final boolean requestBrokerConfirms;
  private final String returnedMessageExchange;

  private DefaultAmqpMessagePublisher(Channel channel, String exchangeName, boolean requestBrokerConfirms,
                                      String returnedMessageExchange) {
    this.channel = channel;
    this.exchangeName = exchangeName;
    this.requestBrokerConfirms = requestBrokerConfirms;
    this.returnedMessageExchange = returnedMessageExchange;
  }

  @Override
  public void publish(Message message) {
    // Only a MuleAmqpChannel can report a transaction. Any other Channel is treated as not
    // transacted.
    boolean inTransaction = channel instanceof MuleAmqpChannel && ((MuleAmqpChannel) channel).isInTransaction();
    // For example, confirms off, mandatory on and no transaction give true. Any transaction gives
    // false, even with confirms requested.
    boolean waitForBroker = !inTransaction && (requestBrokerConfirms || message.isMandatory());
    // The client may run the listener callback on another thread, so the flag is atomic to be
    // visible to the loop that reads it after the confirm.
    AtomicBoolean returned = new AtomicBoolean();
    ReturnListener returnListener = (replyCode, replyText, exchange, routingKey, properties, body) -> {
      LOGGER.debug("Message returned by the broker from exchange [{}] with routing key [{}]: {}", exchange, routingKey, replyText);
      returned.set(true);
    };
    try {
      if (waitForBroker) {
        // The listener is added before confirmSelect and before the first publish, so a return for
        // this call cannot arrive before the listener exists.
        channel.addReturnListener(returnListener);
        // Called on every waiting publish. The channel keeps confirm mode once it is set.
        channel.confirmSelect();
      }
      // The limit -1 keeps empty keys. For example, "a,,b" publishes three times, the middle time
      // with an empty routing key, and "" publishes once with an empty key.
      for (String routingKey : message.getRoutingKey().split(",", -1)) {
        // Reset for each key, so a return for an earlier key does not send this key to
        // handleReturned.
        returned.set(false);
        channel.basicPublish(exchangeName, routingKey, message.isMandatory(), message.isImmediate(), message.getProperties(),
                             message.getBody());
        if (waitForBroker) {
          // A false result means at least one publish since the last wait was nacked.
          if (!channel.waitForConfirms(CONFIRM_TIMEOUT_MILLIS)) {
            throw new AmqpExtensionException("The broker did not confirm the message", AmqpError.NOT_CONFIRMED);
          }
          if (returned.get()) {
            // An exception from handleReturned ends the loop, so the keys after the unroutable one
            // are not published.
            handleReturned(message, routingKey);
          }
        }
      }
    } catch (IOException | TimeoutException e) {
      // Failures of basicPublish, confirmSelect or the confirm wait are wrapped as PUBLISHING with
      // the client's message.
      throw new AmqpExtensionException(e.getMessage(), AmqpError.PUBLISHING, e);
    } catch (InterruptedException e) {
      // Restores the interrupt status before wrapping, so code further up can still see the
      // interrupt.
      Thread.currentThread().interrupt();
      throw new AmqpExtensionException("Interrupted while waiting for the broker", AmqpError.PUBLISHING, e);
    } finally {
      if (waitForBroker) {
        // Removed on success and on every exception, so a later publish on the same channel does
        // not get this call's listener.
        channel.removeReturnListener(returnListener);
      }
    }
  }

  /**
   * Republishes with the same routing key, properties and body, with mandatory and immediate set
   * to false. This publish is not followed by waitForConfirms.
   */
  private void handleReturned(Message message, String routingKey) throws IOException {
    if (returnedMessageExchange == null) {
      throw new AmqpUnroutableMessageException("The message published to exchange [" + exchangeName + "] with routing key ["
          + routingKey + "] could not be routed to any queue");
    }
    channel.basicPublish(returnedMessageExchange, routingKey, false, false, message.getProperties(), message.getBody());
  }

  /**
   * Unset fields keep null or false. A publisher built without a channel fails only when publish
   * runs.
   */
  public static class Builder {

    private Channel channel;
    private String exchangeName;
    private boolean requestBrokerConfirms;
    private String returnedMessageExchange;

    private Builder() {}

    public static Builder newInstance() {
      return new Builder();
    }

    public Builder withChannel(Channel channel) {
      this.channel = channel;
      return this;
    }

    public Builder withExchangeName(String exchangeName) {
      this.exchangeName = exchangeName;
      return this;
    }

    public Builder withRequestBrokerConfirms(boolean requestBrokerConfirms) {
      this.requestBrokerConfirms = requestBrokerConfirms;
      return this;
    }

    public Builder withReturnedMessageExchange(String returnedMessageExchange) {
      this.returnedMessageExchange = returnedMessageExchange;
      return this;
    }

    public DefaultAmqpMessagePublisher build() {
      return new DefaultAmqpMessagePublisher(channel, exchangeName, requestBrokerConfirms, returnedMessageExchange);
    }
  }
}
