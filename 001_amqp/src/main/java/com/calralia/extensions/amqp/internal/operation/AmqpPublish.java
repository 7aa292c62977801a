package com.calralia.extensions.amqp.internal.operation;

import static com.calralia.extensions.amqp.internal.common.AmqpCommons.createAmqpChannel;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.declareFallbackExchangeIfNeeded;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.releaseChannelIfNeeded;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveOverride;
import static com.calralia.extensions.amqp.internal.publisher.AmqpPublisherCommons.checkBrokerNotBlocked;
import static com.calralia.extensions.amqp.internal.publisher.AmqpPublisherCommons.resolveRequestBrokerConfirms;
import static com.calralia.extensions.amqp.internal.publisher.AmqpPublisherCommons.resolvedReturnedMessageExchange;
import static java.lang.String.format;
import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import com.calralia.extensions.amqp.api.config.DeliveryMode;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.exception.AmqpPublishErrorTypeProvider;
import com.calralia.extensions.amqp.api.exception.AmqpPublishException;
import com.calralia.extensions.amqp.api.message.AmqpMessageBuilder;
import com.calralia.extensions.amqp.api.model.ExchangeDefinition;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.calralia.extensions.amqp.internal.exception.resolver.PublishExceptionResolver;
import com.calralia.extensions.amqp.internal.model.message.Message;
import com.calralia.extensions.amqp.internal.publish.AmqpPublishParameters;
import com.calralia.extensions.amqp.internal.publisher.AmqpMessagePublisher;
import com.calralia.extensions.amqp.internal.publisher.DefaultAmqpMessagePublisher;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class groups together all the publish operations available for the AMQP module
 *
 */
public final class AmqpPublish {

  /**
   * Logger shared by all instances of this operation class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpPublish.class);

  /**
   * Turns any exception thrown while publishing into the cause attached to the
   * AmqpPublishException raised below.
   */
  private PublishExceptionResolver exceptionResolver = new PublishExceptionResolver();

  @Inject
  private AmqpChannelManager channelManager;

  @Inject
  private TransformationService transformationService;

  /**
   * Create an AMQP Message containing the message body and properties provided by the message builder and publishes this message
   * to an AMQP exchange specified by its name.
   *
   * @param config The {@link AmqpConfig} this operation belongs to
   * @param connection The {@link AmqpTransactionalConnection} to be used by the operation
   * @param exchangeName Name of the exchange to publish the message to
   * @param fallbackExchangeDefinition ExchangeDefinition to be used when declaring the exchange if the publish to version fails because
   * there is no exchange named exchangeName
   * @param routingKeys A list of the routing keys to be used when publishing into the exchange
   * @param deliveryMode The delivery mode to assign to the message properties. It determines whether or not the message should be persisted.
   * @param messageBuilder A builder for the message to be published
   * @param sendCorrelationId Set operation behavior for setting the outbound correlation id.
   * @param overrides Publish operation parameter override
   * @param transactionalAction Transactional Action supported by the operation
   * @param correlationInfo The {@link CorrelationInfo} to be used within the operation
   * @throws AmqpExtensionException
   */
  @Throws(AmqpPublishErrorTypeProvider.class)
  public void publish(@Config AmqpConfig config,
                      @Connection AmqpTransactionalConnection connection,
                      @Optional(defaultValue = "") @Summary("The name of the exchange to publish the message to") String exchangeName,
                      @Optional @Expression(NOT_SUPPORTED) @Summary("The exchange to use for exchange declaration in case there is no exchange with the exchangeName") ExchangeDefinition fallbackExchangeDefinition,
                      @Optional @Summary("List of routing keys") List<String> routingKeys,
                      @ConfigOverride @Optional @Summary("The delivery mode to use when publishing to the AMQP broker") DeliveryMode deliveryMode,
                      @ParameterGroup(name = "Message", showInDsl = true) @Summary("A builder for the message that will be published") AmqpMessageBuilder messageBuilder,
                      @ParameterGroup(name = "Publish Configuration") AmqpPublishParameters overrides,
                      OperationTransactionalAction transactionalAction,
                      @ConfigOverride OutboundCorrelationStrategy sendCorrelationId,
                      @ConfigOverride boolean createFallbackExchange,
                      CorrelationInfo correlationInfo)
      throws AmqpExtensionException {

    // Declared outside the try so the finally block can hand whatever channel was obtained to
    // releaseChannelIfNeeded.
    MuleAmqpChannel channel = null;
    boolean onError = false;

    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Begin [publish] to : [" + exchangeName + "]");
      }

      // Runs before any channel is opened, so a blocked broker fails the operation without taking
      // a channel.
      checkBrokerNotBlocked(connection);

      // The channel is opened through the channel manager with the transactional action and the
      // configured quality of service.
      channel = createAmqpChannel(connection, channelManager, transactionalAction, config.getQualityOfService());
      // The returned channel replaces the one passed in. The publisher and the release in the
      // finally block both use whichever channel this call hands back.
      channel = declareFallbackExchangeIfNeeded(connection, exchangeName, fallbackExchangeDefinition, transactionalAction, channel,
                                                channelManager, createFallbackExchange);

      // Broker confirms and the returned-message exchange are each resolved from the config
      // together with the operation's publish overrides.
      AmqpMessagePublisher messagePublisher = DefaultAmqpMessagePublisher.Builder.newInstance()
          .withChannel(channel)
          .withExchangeName(exchangeName)
          .withRequestBrokerConfirms(resolveRequestBrokerConfirms(config, overrides))
          .withReturnedMessageExchange(resolvedReturnedMessageExchange(config, overrides))
          .build();

      // Called before build() so the publisher config's priority is on the builder when the
      // message is built.
      messageBuilder.overridePriorityIfNeeded(config.getPublisherConfig().getPriority());

      // Immediate and mandatory are resolved from the publisher config and the operation
      // overrides. Routing keys are joined into one comma-separated string, so ["a", "b"] becomes
      // "a,b". StringUtils.join gives null for a null list.
      Message message = messageBuilder.build(resolveOverride(config.getPublisherConfig().isImmediate(), overrides.isImmediate()),
                                             resolveOverride(config.getPublisherConfig().isMandatory(), overrides.isMandatory()),
                                             StringUtils.join(routingKeys, ','), exchangeName,
                                             config.getContentType(), config.getEncoding(), deliveryMode, sendCorrelationId,
                                             correlationInfo, transformationService);

      // Confirms and returns are handled by the publisher according to the options it was built
      // with.
      messagePublisher.publish(message);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(format("Finished [publish] to the exchange: [%s] using channel number [%s]",
                            exchangeName, channel.getChannelNumber()));
      }

    } catch (Exception e) {
      // Lets the finally block see that the operation failed.
      onError = true;

      String msg = String.format("An error occurred while publishing a message to the exchange [%s]: %s", exchangeName,
                                 e.getMessage());
      // Every failure inside the try, the broker-blocked check included, leaves as
      // AmqpPublishException carrying the resolved cause and the exchange name in the message.
      throw new AmqpPublishException(msg, exceptionResolver.resolveException(e));
    } finally {
      if (channel != null || onError) {
        releaseChannelIfNeeded(channel);
      }
    }
  }

}
