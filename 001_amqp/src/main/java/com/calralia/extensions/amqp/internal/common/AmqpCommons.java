/*
 * Static helpers shared by the AMQP operations. They fill in default content types and encodings,
 * build acknowledgement ids, and obtain channels: transacted operations reuse or bind a channel
 * through the channel manager, and the others open a fresh channel. They also declare fallback
 * exchanges on demand, apply the chosen ack mode to a received message, close channels that are
 * not in a transaction, and convert broker message properties into the extension's model.
 */
package com.calralia.extensions.amqp.internal.common;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.config.QualityOfService;
import com.calralia.extensions.amqp.api.exception.AmqpCreationNotAllowedException;
import com.calralia.extensions.amqp.api.exception.AmqpExchangeNotFoundException;
import com.calralia.extensions.amqp.api.model.ExchangeDefinition;
import com.calralia.extensions.amqp.api.model.Properties;
import com.calralia.extensions.amqp.internal.config.AmqpAckMode;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.calralia.extensions.amqp.internal.connection.channel.TransactionStatus;
import com.calralia.extensions.amqp.internal.entity.AmqpExchangeDeclarer;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpCommons {

  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpCommons.class);

  public static final String EXAMPLE_ENCODING = "UTF-8";
  public static final String EXAMPLE_CONTENT_TYPE = "application/json";

  /**
   * Blank means null, empty or whitespace only; any of these yields the default.
   */
  public static String resolveMessageContentType(String contentType, String defaultType) {
    return StringUtils.isBlank(contentType) ? defaultType : contentType;
  }

  /**
   * Delivery tags are numbered per channel, so the channel number is appended to tell them apart.
   * For example, tag 7 on channel 3 gives "7-3".
   */
  public static String getMessageAckId(Channel channel, long deliveryTag) {
    return deliveryTag + "-" + channel.getChannelNumber();
  }

  /**
   * The value passed as the first argument is checked with the same blank rule and replaced by the
   * default when blank.
   */
  public static String resolveMessageEncoding(String contentType, String defaultType) {
    return StringUtils.isBlank(contentType) ? defaultType : contentType;
  }

  /**
   * Channel 2 with tag "15" gives "2_15". The underscore separator differs from the hyphen in
   * getMessageAckId, so the two id forms do not match each other.
   */
  public static String getChannelDeliveryTagId(int numberOfChannel, String deliveryTag) {
    return numberOfChannel + "_" + deliveryTag;
  }

  /**
   * With a fallback definition, creation disabled and no exchange, this throws
   * AmqpCreationNotAllowedException. If the exchange exists, the passed channel comes back
   * unchanged. With a definition, creation allowed and no exchange, a new channel declares it.
   * With no definition and no exchange, this throws AmqpExchangeNotFoundException.
   */
  public static MuleAmqpChannel declareFallbackExchangeIfNeeded(AmqpTransactionalConnection connection, String exchangeName,
                                                                ExchangeDefinition fallbackExchangeDefinition,
                                                                OperationTransactionalAction transactionalAction,
                                                                MuleAmqpChannel channel,
                                                                AmqpChannelManager channelManager,
                                                                boolean createFallbackExchange)
      throws IOException {
    AmqpExchangeDeclarer exchangeDeclarer =
        new AmqpExchangeDeclarer(channel, fallbackExchangeDefinition, exchangeName);
    // Existence is checked once, on the caller's channel, before any branch is chosen.
    boolean existingExchange = exchangeDeclarer.exchangeExists();
    if (fallbackExchangeDefinition != null && !createFallbackExchange && !existingExchange) {
      throw new AmqpCreationNotAllowedException("Creation not allowed for exchange: " + exchangeName
          + ". Set createFallbackExchange to true or create the exchange.");
    }

    if (((fallbackExchangeDefinition != null) && createFallbackExchange) || existingExchange) {
      if ((fallbackExchangeDefinition != null) && !existingExchange) {
        // The declaration runs on a newly obtained channel, which replaces the returned value.
        // Callers must therefore use the return value, and the channel they passed in is not
        // closed here.
        channel = AmqpCommons.createAmqpChannel(connection, channelManager, transactionalAction);
        exchangeDeclarer = new AmqpExchangeDeclarer(channel, fallbackExchangeDefinition, exchangeName);
        exchangeDeclarer.declareActive();
      }
    } else {
      throw new AmqpExchangeNotFoundException("Exchange was not found.");
    }
    return channel;
  }

  /**
   * A non-null override wins even when it is empty.
   */
  public static String resolveReturnedMessageExchange(String returnedMessageExchangeFromConfig,
                                                      String override) {
    return override != null ? override : returnedMessageExchangeFromConfig;
  }

  public static MuleAmqpChannel createAmqpChannel(AmqpTransactionalConnection connection,
                                                  AmqpChannelManager channelManager,
                                                  OperationTransactionalAction transactionalAction)
      throws IOException {
    // Delegates with no quality-of-service settings, so no prefetch limits are applied.
    return createAmqpChannel(connection, channelManager, transactionalAction, null);
  }

  /**
   * TRANSACTED acks only this delivery tag right away (multiple is false). MANUAL stores the
   * message under ackId for a later ack. IMMEDIATE and AUTO do nothing here.
   */
  public static void evaluateMessageAck(Channel channel, AmqpMessage message,
                                        AmqpChannelManager channelManager, InternalAckMode ackMode,
                                        String ackId)
      throws IOException {
    if (ackMode.equals(InternalAckMode.TRANSACTED)) {
      LOGGER.debug("Automatically performing an ACK over the message, since AckMode was IMMEDIATE");
      channel.basicAck(message.getEnvelope().getDeliveryTag(), false);
    } else if (ackMode.equals(InternalAckMode.MANUAL)) {
      channelManager.registerMessageForAck(ackId, message, channel);
    }
  }

  /**
   * A null ack mode passes through as null.
   */
  public static InternalAckMode toInternalAckMode(AmqpAckMode ackMode) {
    return ackMode == null ? null : ackMode.getInternalAckMode();
  }

  /**
   * A null operation value means it was not set, so the configuration value is used.
   */
  public static <T> T resolveOverride(T configValue, T operationValue) {
    return operationValue == null ? configValue : operationValue;
  }

  public static MuleAmqpChannel createAmqpChannel(AmqpTransactionalConnection connection,
                                                  AmqpChannelManager channelManager,
                                                  OperationTransactionalAction transactionalAction,
                                                  QualityOfService qualityOfService)
      throws IOException {

    // Every action except NOT_SUPPORTED takes the transacted path, and the wrapper is flagged as
    // in a transaction whenever the status is not NONE. Quality of service is applied only on the
    // non-transactional path.
    return !transactionalAction.equals(OperationTransactionalAction.NOT_SUPPORTED)
        ? new MuleAmqpChannel(getOrCreateTransactedChannel(connection, channelManager,
                                                           channelManager.getTransactedChannel()),
                              !channelManager.getTransactionStatus().equals(TransactionStatus.NONE))
                  : createNewChannel(connection, qualityOfService);
  }

  private static MuleAmqpChannel createNewChannel(AmqpTransactionalConnection connection,
                                                  QualityOfService qualityOfService)
      throws IOException {
    Channel channel = connection.createChannel();
    // With the global flag false, RabbitMQ applies the prefetch limits to each consumer on this
    // channel rather than to the whole channel.
    if (qualityOfService != null) {
      channel.basicQos(qualityOfService.getPrefetchSize(), qualityOfService.getPrefetchCount(), false);
    }
    return new MuleAmqpChannel(channel, false);
  }

  /**
   * A null channel is ignored, and any exception from close is logged as a warning rather than
   * thrown.
   */
  public static void closeQuietly(Channel channel) {
    if (channel != null) {
      try {
        channel.close();
      } catch (Exception e) {
        LOGGER.warn("Failed to close amqp connection resource: ", e);
      }
    }
  }

  /**
   * Channels flagged as in a transaction are left open, and only the others are closed.
   */
  public static void releaseChannelIfNeeded(MuleAmqpChannel channel) {
    if (channel != null && !channel.isInTransaction()) {
      closeQuietly(channel);
    }
  }

  /**
   * The content type is read from the received message's own properties, and a blank value falls
   * back to the default.
   */
  public static String resolveMessageContentType(AmqpMessage message, String defaultType) {
    String contentType = message.getProperties().getContentType();
    return StringUtils.isBlank(contentType) ? defaultType : contentType;
  }

  public static String resolveMessageEncoding(AmqpMessage message, String defaultEncoding) {
    String contentEncoding = message.getProperties().getContentEncoding();
    return StringUtils.isBlank(contentEncoding) ? defaultEncoding : contentEncoding;
  }

  public static Channel getOrCreateTransactedChannel(AmqpTransactionalConnection connection,
                                                     AmqpChannelManager channelManager,
                                                     Optional<Channel> transactedChannel)
      throws IOException {

    Channel channel;
    // A channel already bound to the current transaction is reused, whatever the status.
    if (transactedChannel.isPresent()) {
      channel = transactedChannel.get();
    } else {
      switch (channelManager.getTransactionStatus()) {
        // For a started transaction, the new channel is switched to transactional mode with
        // txSelect and then bound to the manager, so later calls in the same transaction find it
        // through getTransactedChannel. Any other status gets a plain, unbound channel.
        case STARTED:
          channel = connection.createChannel();
          channel.txSelect();
          channelManager.bindToTransaction(channel);
          break;
        default:
          channel = connection.createChannel();
      }
    }

    return channel;
  }

  /**
   * Delivery mode is converted through DeliveryMode.fromCode only when present; the other
   * properties are copied as they are.
   */
  public static Properties getPropertiesFromBasicProperties(AMQP.BasicProperties properties) {
    Properties.Builder builder = new Properties.Builder()
        .withAppId(properties.getAppId())
        .withClusterId(properties.getClusterId())
        .withContentEncoding(properties.getContentEncoding())
        .withContentType(properties.getContentType())
        .withCorrelationId(properties.getCorrelationId())
        .withDeliveryMode(properties.getDeliveryMode() == null ? null : DeliveryMode.fromCode(properties.getDeliveryMode()))
        .withMessageId(properties.getMessageId())
        .withPriority(properties.getPriority())
        .withReplyTo(properties.getReplyTo())
        .withTimestamp(properties.getTimestamp())
        .withType(properties.getType())
        .withUserid(properties.getUserId());
    return builder.build();
  }


}
