/*
 * Starts a listener by opening numberOfConsumers channels on the connection. Each channel gets its
 * prefetch limits and, for TRANSACTED, transactional mode, then a subscribed
 * MessageReceiverConsumer, and the channel and consumer are registered together in a
 * ConsumerManager. Instances come only from the nested Builder, which must set the connection,
 * queue, ack mode, callback and context before start. Consumers read their settings back through
 * the package-private getters on every delivery. stop shuts the ConsumerManager down and drops it,
 * and restart runs stop and then start.
 */
package com.calralia.extensions.amqp.internal.listener;

import com.calralia.extensions.amqp.api.config.ListenerQualityOfService;
import com.calralia.extensions.amqp.api.message.AmqpAttributes;
import com.calralia.extensions.amqp.internal.config.InternalAckMode;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.channel.AmqpChannelManager;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.io.InputStream;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.tx.SourceTransactionalAction;

/**
 * Opens the listener's channels, one consumer each, and keeps them in a {@link ConsumerManager}, which resumes consumers
 * suspended under back pressure.
 */
public class MultiChannelReceiverManager implements ChannelReceiverManager {

  private InternalAckMode ackMode;
  private AmqpTransactionalConnection connection;
  private String consumerTag;
  private boolean exclusiveConsumers;
  private boolean noLocal;
  private int numberOfConsumers;
  private String queueName;
  private SourceCallback<InputStream, AmqpAttributes> sourceCallback;
  private String inboundContentType;
  private String configContentType;
  private AmqpChannelManager channelManager;
  private String configEncoding;
  private String inboundEncoding;
  private SourceTransactionalAction transactionalAction;
  private ListenerQualityOfService qualityOfService;
  private MuleContext muleContext;

  /**
   * This is null before start and after stop. suspendConsumers and stop check for null, so calling
   * them while nothing runs does nothing.
   */
  private ConsumerManager consumerManager;

  private MultiChannelReceiverManager() {}

  /**
   * Each channel gets the listener's prefetch limits and, for TRANSACTED, transactional mode.
   */
  @Override
  public void start() throws ConnectionException {
    consumerManager = new ConsumerManager(muleContext);
    try {
      // A numberOfConsumers of zero or less opens no channel and starts no consumer, without
      // raising an error.
      for (int i = 0; i < numberOfConsumers; i++) {
        Channel channel = connection.createChannel();
        try {
          if (qualityOfService != null) {
            // With global set to false, each consumer on the channel gets the limits separately.
            // With a prefetch count of 10 and three consumers, each channel holds up to 10 unacked
            // messages, or 30 in total.
            channel.basicQos(qualityOfService.getPrefetchSize(), qualityOfService.getPrefetchCount(), false);
          }
          if (ackMode == InternalAckMode.TRANSACTED) {
            // txSelect must come before any ack on the channel so that the acks made by
            // MessageReceiverConsumer stay pending until commit or rollback.
            channel.txSelect();
          }
          MessageReceiverConsumer consumer = new MessageReceiverConsumer(this, sourceCallback);
          consumer.consume(channel);
          // A channel is registered only after its subscription has succeeded.
          consumerManager.addConsumer(channel, consumerTag, consumer);
        } catch (IOException e) {
          // The failing channel is not yet in the ConsumerManager, so it is aborted here. Any
          // error from the abort is attached as suppressed so the first cause is kept.
          try {
            channel.abort();
          } catch (IOException closeFailure) {
            e.addSuppressed(closeFailure);
          }
          throw e;
        }
      }
    } catch (IOException e) {
      // Channels opened in earlier iterations are already registered, so this shutdown ends them
      // too. Start then fails as a whole instead of leaving fewer consumers running.
      consumerManager.shutdown();
      throw new ConnectionException("Could not start consuming from the queue [" + queueName + "]: " + e.getMessage(), e,
                                    null, connection);
    }
  }

  @Override
  public void stop() {
    if (consumerManager != null) {
      consumerManager.shutdown();
      consumerManager = null;
    }
  }

  @Override
  public void restart() throws ConnectionException {
    // The old channels are shut down before new ones are opened, so a failing start leaves no
    // consumers from either run.
    stop();
    start();
  }

  public void suspendConsumers() {
    if (consumerManager != null) {
      consumerManager.suspendConsumers();
    }
  }

  InternalAckMode getAckMode() {
    return ackMode;
  }

  AmqpTransactionalConnection getConnection() {
    return connection;
  }

  String getConsumerTag() {
    return consumerTag;
  }

  boolean isExclusiveConsumers() {
    return exclusiveConsumers;
  }

  boolean isNoLocal() {
    return noLocal;
  }

  String getQueueName() {
    return queueName;
  }

  String getInboundContentType() {
    return inboundContentType;
  }

  String getConfigContentType() {
    return configContentType;
  }

  AmqpChannelManager getChannelManager() {
    return channelManager;
  }

  String getConfigEncoding() {
    return configEncoding;
  }

  String getInboundEncoding() {
    return inboundEncoding;
  }

  public static class Builder {

    /**
     * Each Builder fills a single manager and returns that same instance from build, so calls made
     * after build still change it. Fields left unset keep their Java defaults of null, false or 0.
     */
    private final MultiChannelReceiverManager manager = new MultiChannelReceiverManager();

    public Builder withAckMode(InternalAckMode ackMode) {
      manager.ackMode = ackMode;
      return this;
    }

    public Builder withConnection(AmqpTransactionalConnection connection) {
      manager.connection = connection;
      return this;
    }

    public Builder withConsumerTag(String consumerTag) {
      manager.consumerTag = consumerTag;
      return this;
    }

    public Builder withExclusiveConsumers(boolean exclusiveConsumers) {
      manager.exclusiveConsumers = exclusiveConsumers;
      return this;
    }

    public Builder withNoLocal(boolean noLocal) {
      manager.noLocal = noLocal;
      return this;
    }

    public Builder withNumberOfConsumers(int numberOfConsumers) {
      manager.numberOfConsumers = numberOfConsumers;
      return this;
    }

    public Builder withQueueName(String queueName) {
      manager.queueName = queueName;
      return this;
    }

    public Builder withSourceCallback(SourceCallback<InputStream, AmqpAttributes> sourceCallback) {
      manager.sourceCallback = sourceCallback;
      return this;
    }

    public Builder withInboundContentType(String inboundContentType) {
      manager.inboundContentType = inboundContentType;
      return this;
    }

    public Builder withConfigContentType(String configContentType) {
      manager.configContentType = configContentType;
      return this;
    }

    public Builder withChannelManager(AmqpChannelManager channelManager) {
      manager.channelManager = channelManager;
      return this;
    }

    public Builder withConfigEncoding(String configEncoding) {
      manager.configEncoding = configEncoding;
      return this;
    }

    public Builder withInboundEncoding(String inboundEncoding) {
      manager.inboundEncoding = inboundEncoding;
      return this;
    }

    public Builder withTransactionalAction(SourceTransactionalAction transactionalAction) {
      manager.transactionalAction = transactionalAction;
      return this;
    }

    /**
     * A null value skips basicQos and leaves the channel's prefetch settings untouched.
     */
    public Builder withQualityOfService(ListenerQualityOfService qualityOfService) {
      manager.qualityOfService = qualityOfService;
      return this;
    }

    public Builder withMuleContext(MuleContext muleContext) {
      manager.muleContext = muleContext;
      return this;
    }

    public MultiChannelReceiverManager build() {
      return manager;
    }
  }
}
