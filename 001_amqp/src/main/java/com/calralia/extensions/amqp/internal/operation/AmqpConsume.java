/*
 * Implements the consume operation. It merges the config's ack mode with the operation's, opens a
 * channel on the connection, reads one message within the wait time, and hands the message to
 * AmqpResultFactory with the resolved content type, encoding and ack id. Any failure is mapped by
 * ConsumeExceptionResolver to an AmqpError and rethrown as AmqpExtensionException. A finally block
 * releases the channel unless the mode is MANUAL, whose channel must stay open for a later ack or
 * reject through the channel manager.
 */
package com.calralia.extensions.amqp.internal.operation;

import static com.calralia.extensions.amqp.internal.common.AmqpCommons.createAmqpChannel;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.evaluateMessageAck;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.getMessageAckId;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.releaseChannelIfNeeded;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveMessageContentType;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveMessageEncoding;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.resolveOverride;
import static com.calralia.extensions.amqp.internal.common.AmqpCommons.toInternalAckMode;

import com.calralia.extensions.amqp.api.config.AckMode;
import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.connection.channel.MuleAmqpChannel;
import com.calralia.extensions.amqp.internal.exception.resolver.ConsumeExceptionResolver;
import com.calralia.extensions.amqp.internal.message.AmqpMessage;
import com.calralia.extensions.amqp.internal.message.AmqpResultFactory;
import com.calralia.extensions.amqp.internal.metadata.AmqpOutputResolver;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.tx.OperationTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class groups together the consume operations available for the AMQP module
 *
 */
public final class AmqpConsume {

  private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConsume.class);

  private final ConsumeExceptionResolver exceptionResolver = new ConsumeExceptionResolver();
  private final AmqpResultFactory resultFactory = new AmqpResultFactory();

  /**
   * The same manager type that AmqpAck uses to ack a message by its ackId.
   */
  @Inject
  private AmqpChannelManager channelManager;

  /**
   * Takes one message from a queue, waiting up to maximumWait for one to arrive.
   * <p>
   * IMMEDIATE acks on delivery; AUTO acks once the message is read; MANUAL keeps the channel open and the message pending until
   * the ack or reject operation is called with the ackId of its attributes.
   *
   * @return the message body with its {@link AmqpAttributes}
   * @throws AmqpExtensionException
   */
  @OutputResolver(output = AmqpOutputResolver.class)
  @MediaType(value = "*/*", strict = false)
  public Result<InputStream, AmqpAttributes> consume(@Config AmqpConfig config,
                                                     @Connection AmqpTransactionalConnection connection,
                                                     @Summary("The name of the queue to consume from") String queueName,
                                                     @ConfigOverride @Optional @Summary("The acknowledgment mode of the consumed message") AckMode ackMode,
                                                     @Optional(defaultValue = "10000") @Summary("Maximum time to wait for a message to arrive before timeout") Long maximumWait,
                                                     @Optional(defaultValue = "MILLISECONDS") @Example("MILLISECONDS") @Summary("Time unit to be used in the maximumWaitTime configuration") TimeUnit maximumWaitUnit,
                                                     @Optional @Example("application/json") @Summary("The content type of the message body") String contentType,
                                                     @Optional @Example("UTF-8") @Summary("The encoding of the message body") String encoding,
                                                     OperationTransactionalAction transactionalAction)
      throws AmqpExtensionException {
    // Both ack modes are converted by toInternalAckMode before resolveOverride merges them, with
    // the config value first and the operation's value second.
    InternalAckMode resolvedAckMode = resolveOverride(toInternalAckMode(config.getConsumerConfig().getAckMode()),
                                                      toInternalAckMode(ackMode));
    // Declared outside the try so that finally can reach it. It stays null when channel creation
    // throws, and finally still passes it to releaseChannelIfNeeded.
    MuleAmqpChannel channel = null;
    // Set only after the message has been read and acked as needed. Any exception before that
    // point leaves it false, so finally releases the channel.
    boolean keepChannel = false;
    try {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Begin [consume] from : [" + queueName + "] with AckMode [" + resolvedAckMode + "]");
      }
      channel = createAmqpChannel(connection, channelManager, transactionalAction, config.getQualityOfService());
      // The wait is converted with its unit. For example, 10 with SECONDS becomes 10000 ms, the
      // same as the default of 10000 MILLISECONDS.
      AmqpMessage message = connection.createConsumer(channel, queueName, maximumWaitUnit.toMillis(maximumWait), resolvedAckMode)
          .consume(null);
      // The ack id is derived from this channel and the delivery tag, so a later ack or reject can
      // reach this delivery.
      String ackId = getMessageAckId(channel, message.getEnvelope().getDeliveryTag());
      // The message's own content type and the config's default are combined first, and the
      // operation's contentType is then applied through resolveOverride.
      String resolvedContentType =
          resolveOverride(resolveMessageContentType(message.getProperties().getContentType(), config.getContentType()),
                          contentType);
      // Encoding follows the same two steps as the content type: message value with config
      // default, then the operation's parameter.
      String resolvedEncoding =
          resolveOverride(resolveMessageEncoding(message.getProperties().getContentEncoding(), config.getEncoding()), encoding);

      // evaluateMessageAck receives every mode together with the ack id. The only ack sent
      // directly in this method is AUTO's, below.
      evaluateMessageAck(channel, message, channelManager, resolvedAckMode, ackId);
      // AUTO acks only this delivery tag (multiple is false) once the message is in hand. An
      // exception before this line leaves the message unacked.
      if (resolvedAckMode == InternalAckMode.AUTO) {
        channel.basicAck(message.getEnvelope().getDeliveryTag(), false);
      }
      // A MANUAL message is acked or rejected later on this channel.
      keepChannel = resolvedAckMode == InternalAckMode.MANUAL;
      // The ackId is put in the attributes for every mode, not only for MANUAL.
      return resultFactory.createResult(message, resolvedContentType, resolvedEncoding, ackId);
    } catch (Exception e) {
      // The resolver supplies the error type and message text. The original exception is still
      // attached as the cause.
      AmqpExtensionException resolved = exceptionResolver.resolveException(e);
      throw new AmqpExtensionException(String.format("An error occurred while consuming a message from the queue [%s]: %s",
                                                     queueName, resolved.getMessage()),
                                       (AmqpError) resolved.getType(), e);
    } finally {
      // Runs on every return or exception. The channel is skipped only once keepChannel has been
      // set for MANUAL.
      if (!keepChannel) {
        releaseChannelIfNeeded(channel);
      }
    }
  }
}
