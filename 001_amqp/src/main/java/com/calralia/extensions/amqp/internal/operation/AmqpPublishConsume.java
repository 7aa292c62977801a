package com.calralia.extensions.amqp.internal.operation;

import static com.calralia.extensions.amqp.api.config.AckMode.IMMEDIATE;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.closeQuietly;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.createAmqpChannel;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.declareFallbackExchangeIfNeeded;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.evaluateMessageAck;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.getMessageAckId;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.releaseChannelIfNeeded;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveMessageContentType;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveMessageEncoding;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveOverride;
import static com.calralia.extensions.amqp.internal.publisher.AmqpPublisherCommons.checkBrokerNotBlocked;
import static com.calralia.extensions.amqp.internal.publisher.AmqpPublisherCommons.resolveRequestBrokerConfirms;
import static com.calralia.extensions.amqp.internal.publisher.AmqpPublisherCommons.resolvedReturnedMessageExchange;
import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpPublishConsumeErrorTypeProvider;
import com.calralia.extensions.amqp.api.exception.AmqpPublishConsumeException;
import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.api.message.AmqpMessageBuilder;
import com.calralia.extensions.amqp.api.model.ExchangeDefinition;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.calralia.extensions.amqp.internal.consumer.AmqpMessageConsumer;
import com.calralia.extensions.amqp.internal.exception.resolver.ConsumeExceptionResolver;
import com.calralia.extensions.amqp.internal.exception.resolver.PublishExceptionResolver;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.calralia.extensions.amqp.internal.message.AmqpResultFactory;
import com.calralia.extensions.amqp.internal.metadata.AmqpOutputResolver;
import com.calralia.extensions.amqp.internal.model.message.Message;
import com.calralia.extensions.amqp.internal.publish.AmqpPublishParameters;
import com.calralia.extensions.amqp.internal.publisher.AmqpMessagePublisher;
import com.calralia.extensions.amqp.internal.publisher.DefaultAmqpMessagePublisher;
import com.rabbitmq.client.Channel;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class groups together the publish and consume operations available for the AMQP module
 *
 */
public class AmqpPublishConsume {

  /**
   * Logger shared by all instances of this operation class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpPublishConsume.class);

  /**
   * Publish-phase and consume-phase failures each go through their own resolver.
   */
  private PublishExceptionResolver publishExceptionResolver = new PublishExceptionResolver();
  private ConsumeExceptionResolver consumeExceptionResolver = new ConsumeExceptionResolver();

  @Inject
  private AmqpChannelManager channelManager;

  @Inject
  private TransformationService transformationService;

  /**
   * Builds the Mule result, with body and AMQP attributes, from the received message.
   */
  private final AmqpResultFactory resultFactory = new AmqpResultFactory();

  /**
   * Create an AMQP Message containing the message body and properties provided by the message builder and publishes this message
   * to an AMQP exchange specified by its name.
   * <p>
   * After publishing finishes successfully, the operation will try to consume a response from the reply queue, declaring one
   * if the message builder does not provide it.
   *
   * @param config The {@link AmqpConfig} this operation belongs to
   * @param connection The {@link AmqpTransactionalConnection} to be used by the operation
   * @param exchangeName Name of the exchange to publish the message to
   * @param fallbackExchangeDefinition ExchangeDefinition to be used when declaring the exchange if the publish to version fails because
   * there is no exchange named exchangeName
   * @param routingKey The routing key to be used when publishing into the exchange
   * @param deliveryMode The delivery mode to assign to the message properties. It determines whether or not the message should be persisted.
   * @param maximumWait Maximum time to wait for a message to arrive before timeout
   * @param maximumWaitUnit Time unit to be used in the maximumWaitTime configuration
   * @param messageBuilder A builder for the message to be published
   * @param transactionalAction Transactional Action supported by the operation
   * @param correlationInfo The {@link CorrelationInfo} to be used within the operation
   * @param sendCorrelationId Set operation behavior for setting the outbound correlation id
   * @return The received {@link Message} as a Mule Message Result
   * @throws AmqpExtensionException
   */
  @OutputResolver(output = AmqpOutputResolver.class)
  @Throws(AmqpPublishConsumeErrorTypeProvider.class)
  @MediaType(value = "*/*", strict = false)
  public Result<InputStream, AmqpAttributes> publishConsume(@Config AmqpConfig config,
                                                            @Connection AmqpTransactionalConnection connection,
                                                            @Summary("The name of the exchange to publish the message to") String exchangeName,
                                                            @Optional @Example("application/json") @Summary("The content type of the message body") String contentType,
                                                            @Optional @Example("UTF-8") @Summary("The encoding of the message body") String encoding,
                                                            @Optional @Expression(NOT_SUPPORTED) @Summary("The queue exchange to use for exchange declaration in case there is no exchange with the exchangeName") ExchangeDefinition fallbackExchangeDefinition,
                                                            @Optional @Summary("The routing key to publish to") String routingKey,
                                                            @ConfigOverride @Optional @Summary("The delivery mode to use when publishing to the AMQP broker") DeliveryMode deliveryMode,
                                                            @Optional(defaultValue = "10000") @Summary("Maximum time to wait for a message to arrive before timeout") Long maximumWait,
                                                            @Optional(defaultValue = "MILLISECONDS") @Example("MILLISECONDS") @Summary("Time unit to be used in the maximumWaitTime configuration") TimeUnit maximumWaitUnit,
                                                            @ParameterGroup(name = "Message", showInDsl = true) @Summary("A builder for the message that will be published") AmqpMessageBuilder messageBuilder,
                                                            @ParameterGroup(name = "Publish Configuration") AmqpPublishParameters overrides,
                                                            OperationTransactionalAction transactionalAction,
                                                            @ConfigOverride OutboundCorrelationStrategy sendCorrelationId,
                                                            @ConfigOverride boolean createFallbackExchange,
                                                            CorrelationInfo correlationInfo)
      throws AmqpExtensionException {

    // A null reply-to on the builder means no reply queue was supplied, and one is declared on the
    // channel before publishing.
    String replyQueueName = messageBuilder.getReplyToQueue();
    Message message = null;
    MuleAmqpChannel channel = null;
    Channel consumerChannel = null;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Begin [publish-consume] to : [" + exchangeName + "]");
    }

    // This runs outside the try, so an exception from this check reaches the caller without being
    // wrapped in AmqpPublishConsumeException.
    checkBrokerNotBlocked(connection);

    try {
      channel = createAmqpChannel(connection, channelManager, transactionalAction, config.getQualityOfService());
      // The returned channel replaces the one passed in, so publishing uses whichever channel this
      // call hands back.
      channel = declareFallbackExchangeIfNeeded(connection, exchangeName, fallbackExchangeDefinition, transactionalAction, channel,
                                                channelManager, createFallbackExchange);

      // Broker confirms and the returned-message exchange are resolved from the config together
      // with the operation's publish overrides.
      AmqpMessagePublisher messagePublisher = DefaultAmqpMessagePublisher.Builder.newInstance()
          .withChannel(channel)
          .withExchangeName(exchangeName)
          .withRequestBrokerConfirms(resolveRequestBrokerConfirms(config, overrides))
          .withReturnedMessageExchange(resolvedReturnedMessageExchange(config, overrides))
          .build();

      // The declared queue's name is set as reply-to before build(), so the published message
      // names the queue this operation later consumes from.
      if (replyQueueName == null) {
        replyQueueName = channel.queueDeclare().getQueue();
        messageBuilder.setReplyTo(replyQueueName);
      }

      messageBuilder.overridePriorityIfNeeded(config.getPublisherConfig().getPriority());

      // The single routingKey is passed unchanged.
      message = messageBuilder.build(resolveOverride(config.getPublisherConfig().isImmediate(), overrides.isImmediate()),
                                     resolveOverride(config.getPublisherConfig().isMandatory(), overrides.isMandatory()),
                                     routingKey, exchangeName,
                                     config.getContentType(), config.getEncoding(), deliveryMode, sendCorrelationId,
                                     correlationInfo, transformationService);

      // The consume phase is reached only if this publish returns normally, because every publish
      // failure is rethrown from the catch below.
      messagePublisher.publish(message);

    } catch (Exception e) {
      String msg = String.format("An error occurred while publishing a message from the exchange [%s]: %s",
                                 exchangeName, e.getMessage());
      // Publish failures carry the exchange name and the cause resolved by the publish resolver.
      throw new AmqpPublishConsumeException(msg, publishExceptionResolver.resolveException(e));
    } finally {
      // Releases the publish channel before the operation waits for the reply.
      releaseChannelIfNeeded(channel);
    }

    try {
      // The consumer gets a channel from connection.createChannel(). The wait is converted to
      // milliseconds: the default of 10000 MILLISECONDS gives 10000, and 10 SECONDS gives 10000 as
      // well.
      consumerChannel = connection.createChannel();
      AmqpMessageConsumer consumer = connection.createConsumer(consumerChannel, replyQueueName,
                                                               maximumWaitUnit.toMillis(maximumWait), IMMEDIATE.getInternalAckMode());
      // The correlation id of the message just published is handed to the consumer when it reads
      // the reply.
      AmqpMessage receivedMessage = consumer.consume(message.getProperties().getCorrelationId());
      String ackId = getMessageAckId(consumerChannel, receivedMessage.getEnvelope().getDeliveryTag());
      // The content type resolved from the reply's properties and the config is passed together
      // with the operation's contentType parameter as the override.
      String resolvedContentType = resolveOverride(resolveMessageContentType(receivedMessage.getProperties().getContentType(),
                                                                             config.getContentType()), contentType);
      // Encoding is resolved the same way: the reply's content encoding with the config encoding,
      // then the operation's encoding parameter as the override.
      String resolvedEncoding = resolveOverride(resolveMessageEncoding(receivedMessage.getProperties().getContentEncoding(),
                                                                       config.getEncoding()), encoding);

      // The reply is acknowledged in IMMEDIATE mode, the same mode the consumer was created with,
      // before the result is built.
      evaluateMessageAck(consumerChannel, receivedMessage, channelManager, IMMEDIATE.getInternalAckMode(), ackId);

      // The ackId goes into the result together with the resolved content type and encoding.
      return resultFactory.createResult(receivedMessage, resolvedContentType, resolvedEncoding, ackId);
    } catch (AmqpExtensionException e) {
      // Rethrown as is, so an AmqpExtensionException is not wrapped a second time in
      // AmqpPublishConsumeException.
      throw e;
    } catch (Exception e) {
      String msg = String.format("An error occurred while consuming a message from the queue [%s]: %s", replyQueueName,
                                 e.getMessage());
      // Consume failures carry the reply queue name and the cause resolved by the consume
      // resolver.
      throw new AmqpPublishConsumeException(msg, consumeExceptionResolver.resolveException(e));
    } finally {
      // The publish channel was released before the wait; the consumer's own channel is closed here.
      closeQuietly(consumerChannel);
    }
  }
}
