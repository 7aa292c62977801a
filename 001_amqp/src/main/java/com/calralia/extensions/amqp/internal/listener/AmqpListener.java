/*
 * Implements a message source that connects to the broker, makes sure the target queue exists, and
 * then hands consumption to a MultiChannelReceiverManager built from the merged listener and
 * config settings. The runtime calls onStart first. It resolves the ack mode, opens the
 * connection, validates the consumer count and checks the queue, in that order, before any
 * receiver starts. After each flow run, onSuccess or onError reads the channel and delivery tag
 * from the callback context variables to acknowledge, reply to or reject that one delivery. onStop
 * tears down the receivers first and then the connection.
 */
package com.calralia.extensions.amqp.internal.listener;

import com.calralia.extensions.amqp.api.config.AckMode;
import com.calralia.extensions.amqp.api.config.AmqpConsumerConfig;
import com.calralia.extensions.amqp.api.config.ListenerQualityOfService;
import com.calralia.extensions.amqp.api.exception.AmqpQueueNotFoundException;
import com.calralia.extensions.amqp.api.listener.RecoverStrategy;
import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.api.model.QueueDefinition;
import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.calralia.extensions.amqp.internal.entity.AmqpQueueDeclarer;
import com.calralia.extensions.amqp.internal.metadata.AmqpOutputResolver;
import com.calralia.extensions.amqp.internal.model.message.Message;
import com.calralia.extensions.amqp.internal.publisher.AmqpMessagePublisher;
import com.calralia.extensions.amqp.internal.publisher.DefaultAmqpMessagePublisher;
import com.calralia.extensions.amqp.internal.source.AmqpResponseMessageBuilder;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.exception.Errors;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.execution.OnTerminate;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.source.BackPressure;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.annotation.source.OnBackPressure;
import org.mule.runtime.extension.api.runtime.parameter.CorrelationInfo;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;
import org.mule.runtime.extension.api.runtime.source.BackPressureContext;
import org.mule.runtime.extension.api.runtime.source.BackPressureMode;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceCompletionCallback;
import org.mule.runtime.extension.api.runtime.source.SourceResult;
import org.mule.runtime.extension.api.tx.SourceTransactionalAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes and listens for AMQP messages. It processes messages from the queue declared by the user and outputs the message payload as an {@link InputStream}.<br>
 * Each listener consumes through a configurable number of channels, each of them handing every received message to the source callback for downstream processing.<br>
 * A shutdown listener on the connection reports connection failures that were not initiated by the application.
 */
@Alias("listener")
@EmitsResponse
@MetadataScope(outputResolver = AmqpOutputResolver.class)
@BackPressure(defaultMode = BackPressureMode.WAIT, supportedModes = {BackPressureMode.WAIT})
@MediaType(value = "*/*", strict = false)
public class AmqpListener extends Source<InputStream, AmqpAttributes>
{

    // Keys of the callback context variables that carry a delivery's channel, its delivery tag and
    // its reply-to address from reception to onSuccess and onError. They are package-private, so
    // classes in this package use the same keys.
    static final String AMQP_CHANNEL = "AMQP_CHANNEL";
    static final String AMQP_DELIVERY_TAG = "AMQP_DELIVERY_TAG";
    static final String REPLY_TO_DESTINATION_VAR = "REPLY_TO_DESTINATION";
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpListener.class);

    @Inject
    private AmqpChannelManager channelManager;

    @Inject
    private TransformationService transformationService;

    @Connection
    protected ConnectionProvider<AmqpTransactionalConnection> connectionProvider;

    // Opened by configureConnection during onStart and disconnected in onStop. It stays null until
    // onStart reaches configureConnection, which onStop checks.
    private AmqpTransactionalConnection connection;
    // Compared with ALWAYS_BEGIN in onStart to force transacted acknowledgement, and passed on
    // unchanged to the receiver manager.
    private SourceTransactionalAction transactionalAction;

    @Config
    protected AmqpConfig config;

    // Built and started only at the end of onStart, so it is still null if start fails earlier;
    // onStop guards against that.
    private MultiChannelReceiverManager multiChannelReceiverManager = null;

    @Parameter
    private String queueName;

    @Inject
    private MuleContext muleContext;

    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Summary("Declaration of a queue definition to use in case no queue with the queueName provided exists in the broker.")
    private QueueDefinition fallbackQueueDefinition;

    @Parameter
    @ConfigOverride
    @Optional
    @Summary("The acknowledgment mode to use when consuming from the AMQP broker.")
    private AckMode ackMode;

    // Checked by validateNumberOfConsumers during onStart; any value below 1 aborts start.
    @Parameter
    @ConfigOverride
    @Summary("The number of channels that are spawned per inbound endpoint to receive AMQP messages.")
    private int numberOfConsumers;

    // Optional with no default; resolveConsumerTag turns null into an empty string before it
    // reaches the receiver manager.
    @Parameter
    @Optional
    @Summary("A client-generated consumer tag to establish context.")
    private String consumerTag;

    // Read by applyRecoverStrategy only for failures that are not redelivery-exhausted.
    @Parameter
    @Optional(defaultValue = "REQUEUE")
    @Summary("Recovery strategy in case of error")
    private RecoverStrategy recoverStrategy;

    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Summary("The default encoding of the message body to be used if the message doesn't communicate it")
    private String inboundEncoding;

    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional
    @Summary("The content type encoding of the message body to be used if the message doesn't communicate it")
    private String inboundContentType;
    
    // Takes effect only together with fallbackQueueDefinition: a missing queue is declared only
    // when both are set, otherwise start fails.
    @Parameter
    @ConfigOverride
    @Summary("Whether non existing queues will be created according to the fallback definition or an error will be raised if they do not exist.")
    private boolean createFallbackQueue;
    
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @ParameterGroup(name = "Listener Quality of Service Config", showInDsl = true)
    @ConfigOverride
    @Summary("Listener Quality of Service Config")
    private ListenerQualityOfService qualityOfService;

    // Set once at the start of onStart and handed to the receiver manager.
    private InternalAckMode resolvedAckMode;

    @Override
    public void onStart(final SourceCallback<InputStream, AmqpAttributes> sourceCallback) throws MuleException
    {

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Starting AMQP Message Listener");
        }

        AmqpConsumerConfig consumerConfig = config.getConsumerConfig();
        // A source transaction that must always begin forces TRANSACTED acknowledgement whatever
        // is configured. Otherwise the config-level and listener-level AckMode values are each
        // converted to the internal enum and combined through AmqpCommons.resolveOverride.
        this.resolvedAckMode = transactionalAction.equals(SourceTransactionalAction.ALWAYS_BEGIN) ? InternalAckMode.TRANSACTED
                : AmqpCommons.resolveOverride(AmqpCommons.toInternalAckMode(consumerConfig.getAckMode()), AmqpCommons.toInternalAckMode(ackMode));

        // The connection must exist before the queue check below, which opens channels on it.
        configureConnection(sourceCallback);

        // Throws IllegalArgumentException before any queue is checked or declared and before any
        // receiver is created.
        validateNumberOfConsumers(numberOfConsumers);

        // Fails start with a ConnectionException when the queue is missing and cannot be declared,
        // so no consumers start on an absent queue.
        declareTargetQueueIfNeeded(queueName, fallbackQueueDefinition, createFallbackQueue);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("Starting AMQP Listener with [%s] consumers on queue [%s] with AckMode [%s]", numberOfConsumers, queueName, resolvedAckMode.name()));
        }
    
        // Exclusive and no-local flags come only from the config consumer settings. Content type
        // and encoding are passed at both listener and config level for the manager to choose
        // between.
        MultiChannelReceiverManager.Builder builder = new MultiChannelReceiverManager.Builder()
                .withAckMode(resolvedAckMode)
                .withConnection(connection)
                .withConsumerTag(resolveConsumerTag())
                .withExclusiveConsumers(config.getConsumerConfig().isExclusiveConsumers())
                .withNoLocal(config.getConsumerConfig().isNoLocal())
                .withNumberOfConsumers(numberOfConsumers)
                .withQueueName(queueName)
                .withSourceCallback(sourceCallback)
                .withInboundContentType(inboundContentType)
                .withConfigContentType(config.getContentType())
                .withChannelManager(channelManager)
                .withConfigEncoding(config.getEncoding())
                .withInboundEncoding(inboundEncoding)
                .withTransactionalAction(transactionalAction)
                .withQualityOfService(qualityOfService)
                .withMuleContext(muleContext);
        this.multiChannelReceiverManager = builder.build();

        // Consumption begins only here, after the queue is known to exist.
        multiChannelReceiverManager.start();
    }

    // Opens a connection from the provider and registers a shutdown listener. A shutdown that is
    // broker-side or caused by the network is reported to the runtime through
    // onConnectionException, while shutdowns initiated by the application are ignored.
    protected void configureConnection(final SourceCallback<InputStream, AmqpAttributes> sourceCallback) throws ConnectionException
    {
        connection = connectionProvider.connect();
        connection.addShutdownListener(new ShutdownListener()
        {
            @Override
            public void shutdownCompleted(ShutdownSignalException sse)
            {
                if (sse.isInitiatedByApplication())
                {
                    return;
                }
                // Reads the connection field at the time of shutdown rather than a value captured
                // when the listener was registered.
                sourceCallback.onConnectionException(new ConnectionException(sse, connection));
            }
        });
    }

    // For example, 0 or -2 throws, while 1 and anything above pass.
    private void validateNumberOfConsumers(int numberOfConsumers)
    {
        if (numberOfConsumers < 1)
        {
            throw new IllegalArgumentException("Invalid number of consumers: [" + numberOfConsumers + "]. The number should be 1 or greater.");
        }
    }
    
    // Runs after a flow completes successfully. Without both context variables there is no
    // delivery to settle, so only a debug line is logged. With them, an AUTO ack mode acknowledges
    // just this delivery (multiple=false). Then, if the context holds a reply-to destination, a
    // response is published on the same channel. A failed acknowledgement is logged and returns
    // early, so no reply is sent in that case.
    @OnSuccess
    public void onSuccess(@ParameterGroup(name = "Response", showInDsl = true) AmqpResponseMessageBuilder messageBuilder,
                          CorrelationInfo correlationInfo,
                          SourceCallbackContext callbackContext)
    {
        if (!callbackContext.getVariable(AMQP_DELIVERY_TAG).isPresent() || !callbackContext.getVariable(AMQP_CHANNEL).isPresent()) {
            LOGGER.debug("A successful was not acknowledged though an AUTO acknowledge mode was set. It was possibly previously ack'ed");
        } else {
            Long deliveryTag = (Long) callbackContext.getVariable(AMQP_DELIVERY_TAG).get();
            Channel channel = (Channel) callbackContext.getVariable(AMQP_CHANNEL).get();


            // Compares the listener-level ackMode parameter; with any other mode no ack is sent
            // here.
            if (ackMode == AckMode.AUTO) {
                try {
                    channel.basicAck(deliveryTag, false);
                } catch (IOException e) {
                    LOGGER.error("Error while trying to acknowledge a message.");
                    return;
                }
            }

            // A reply is sent only when the reply-to variable is present in the context.
            callbackContext.getVariable(REPLY_TO_DESTINATION_VAR).ifPresent(replyTo -> {
                doReply(messageBuilder, callbackContext, (String) replyTo, correlationInfo, channel);
            });
        }
    }

    // Runs when the runtime cannot accept more messages. WAIT is the only supported mode, so the
    // listener suspends its consumers instead of dropping messages. The context and completion
    // callback are not used.
    @OnBackPressure
    public void onBackPressure(BackPressureContext ctx, SourceCompletionCallback completionCallback)
    {
        LOGGER.warn("Back pressure applied on the message source. The AMQP consumers will be temporarily suspended");
        multiChannelReceiverManager.suspendConsumers();
    }

    // Nothing is done per message here; settlement happens in onSuccess and onError.
    @OnTerminate
    public void onTerminate(SourceResult sourceResult)
    {
    }

    // Publishes the response through the default exchange (empty name), which in AMQP routes a
    // message to the queue named by its routing key. The request's own channel is reused.
    // Broker-confirm and returned-message settings combine config and response values via
    // resolveOverride. Immediate and mandatory come only from config, because null is passed as
    // the override.
    private void doReply(AmqpResponseMessageBuilder messageBuilder, SourceCallbackContext callbackContext, String replyTo, CorrelationInfo correlationInfo, Channel channel) {
        AmqpMessagePublisher messagePublisher = DefaultAmqpMessagePublisher.Builder
                .newInstance()
                .withChannel(channel)
                .withExchangeName("")
                .withRequestBrokerConfirms(AmqpCommons.resolveOverride(
                        config.getPublisherConfig().isRequestBrokerConfirms(),
                        messageBuilder.isRequestBrokerConfirms()))
                .withReturnedMessageExchange(AmqpCommons.resolveOverride(
                        config.getPublisherConfig().getReturnedMessageExchange(),
                        messageBuilder.getReturnedMessageExchange()))
                .build();

        // Runs before build, so the built message carries the priority decided here.
        messageBuilder.overridePriorityIfNeeded(config.getPublisherConfig().getPriority());

        Message message = messageBuilder.build(
                AmqpCommons.resolveOverride(config.getPublisherConfig().isImmediate(), null),
                AmqpCommons.resolveOverride(config.getPublisherConfig().isMandatory(), null),
                replyTo, "",
                config.getContentType(),
                config.getEncoding(),
                messageBuilder.getDeliveryMode(),
                OutboundCorrelationStrategy.AUTO,
                correlationInfo,
                transformationService);

        messagePublisher.publish(message);
    }

    // Settles the failed delivery. Without a stored channel and delivery tag there is nothing to
    // settle. A REDELIVERY_EXHAUSTED error rejects the delivery without requeue. Any other error applies the recover
    // strategy.
    @OnError
    public void onError(org.mule.runtime.api.message.Error error,
                        SourceCallbackContext callbackContext)
    {

        // Logged for every failure, even when there is no delivery to settle.
        LOGGER.error("An error ocurred when processing messages.");

        if (!callbackContext.getVariable(AMQP_CHANNEL).isPresent() || !callbackContext.getVariable(AMQP_DELIVERY_TAG).isPresent())
        {
            return;
        }

        Long deliveryTag = (Long) callbackContext.getVariable(AMQP_DELIVERY_TAG).get();
        Channel channel = (Channel) callbackContext.getVariable(AMQP_CHANNEL).get();

        // For example, an error whose type identifier is REDELIVERY_EXHAUSTED takes the else
        // branch, while a null type or any other identifier goes through the recover strategy.
        if (mustApplyRecoverStrategy(error))
        {
            applyRecoverStrategy(callbackContext, channel, deliveryTag);
        }
        else
        {
            rejectOnRedeliveryExhaustion(deliveryTag, channel);
        }
    }

    // The delivery is rejected without requeue, so the broker drops or dead-letters it and will not deliver it again. A failure is
    // logged and not rethrown.
    private void rejectOnRedeliveryExhaustion(Long deliveryTag, Channel channel)
    {
        try
        {
            channel.basicReject(deliveryTag, false);
        }
        catch (IOException e)
        {
            LOGGER.warn("Error while rejecting a message after exhaustion of redeliveries", e);
        }
    }

    // Returns false only for an error type whose identifier equals the handleable
    // REDELIVERY_EXHAUSTED name. A missing type, or a type without an identifier (which is
    // logged), counts as recoverable. The first check also keeps equals from being called on a
    // null identifier.
    private boolean mustApplyRecoverStrategy(org.mule.runtime.api.message.Error error)
    {
        if (error.getErrorType() != null && error.getErrorType().getIdentifier() == null)
        {
            LOGGER.warn("An error type without identifier was handled: {}", error.getErrorType());
            return true;
        }
        return error.getErrorType() == null ? true : !error.getErrorType().getIdentifier().equals(Errors.ComponentIdentifiers.Handleable.REDELIVERY_EXHAUSTED.getName());
    }

    protected void applyRecoverStrategy(SourceCallbackContext callbackContext, Channel channel, Long deliveryTag)
    {
        // REQUEUE rejects with requeue and NO_REQUEUE without; any other strategy value falls to
        // default.
        switch (recoverStrategy)
        {
            case NO_REQUEUE:
                recoverMessageFromChannel(callbackContext, false, channel, deliveryTag);
                break;
            case REQUEUE:
                recoverMessageFromChannel(callbackContext, true, channel, deliveryTag);
                break;
            // Leaves the delivery neither acknowledged nor rejected.
            default:
                break;
        }
    }

    // Rejects one delivery; requeue=true returns it to the queue for redelivery, while false makes
    // the broker drop or dead-letter it. callbackContext is not used. An IOException is logged and
    // not rethrown.
    private void recoverMessageFromChannel(SourceCallbackContext callbackContext, boolean requeue, Channel channel, Long deliveryTag)
    {
        try
        {
            channel.basicReject(deliveryTag, requeue);
            LOGGER.debug("Applied " + recoverStrategy + " recover strategy on channel: " + channel);
        }
        catch (IOException e)
        {
            LOGGER.error("Error while trying to recover a channel.");
        }
    }

    // Stops the receivers before disconnecting, so consumers are halted before their connection
    // goes away. Both null checks let onStop run after an onStart that failed part way.
    @Override
    public void onStop()
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("Stopping AMQP Listener on queue [%s]", queueName));
        }

        if (multiChannelReceiverManager != null)
        {
            multiChannelReceiverManager.stop();
        }

        if (connection != null)
        {
            connectionProvider.disconnect(connection);
        }
    }

    private String resolveConsumerTag()
    {
        return consumerTag == null ? "" : consumerTag;
    }

    // Checks for the queue on its own channel. When the queue is missing, it throws unless a
    // fallback definition is given and createFallbackQueue is true; in that case a second channel
    // is opened and the queue is declared from the definition. IO and timeout failures are logged
    // and rethrown as ConnectionExceptions tied to the connection.
    private void declareTargetQueueIfNeeded(String queueName, QueueDefinition fallbackQueueDefinition, boolean createFallbackQueue) throws ConnectionException
    {
        try
        {
            Channel channel = connection.createChannel();
            AmqpQueueDeclarer queueDeclarer = new AmqpQueueDeclarer(channel, fallbackQueueDefinition, queueName);
            boolean existingQueue = queueDeclarer.queueExists();
            // Cases: an existing queue means nothing is declared. A missing queue with a fallback
            // set and the flag true is declared below. A missing queue with a null fallback or a
            // false flag raises AmqpQueueNotFoundException wrapped in a ConnectionException.
            if ( ( ( fallbackQueueDefinition == null ) || ( !createFallbackQueue ) ) && !existingQueue)
            {
                throw new ConnectionException(new AmqpQueueNotFoundException("Queue defined in listener was not found and no fallback definition declared."), connection);
            }
            else if (fallbackQueueDefinition != null && !existingQueue)
            {
                channel = connection.createChannel();
                queueDeclarer = new AmqpQueueDeclarer(channel, fallbackQueueDefinition, queueName);
                queueDeclarer.declareActive();
            }
            channel.close();
        }
        catch (IOException e)
        {
            String msg = "A Connection error occurred while declaring the queue with name " + queueName + ".";
            LOGGER.error(msg, e);
            throw new ConnectionException(msg, e, null, connection);
        }
        catch (TimeoutException e)
        {
            String msg = "A Timeout error occurred while declaring the queue with name " + queueName + ".";
            LOGGER.error(msg, e);
            throw new ConnectionException(msg, e, null, connection);
        }
    }
}
