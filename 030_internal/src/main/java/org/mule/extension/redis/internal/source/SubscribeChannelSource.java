/*
 * Message source that subscribes to the configured Redis channels and emits each received message
 * as a flow event, with the channel name as its attributes. onStart opens a connection, resolves
 * its client adapter, creates a single-task listener scheduler, and registers a message consumer
 * and an error handler through the messaging service. onStop releases the subscription, the
 * scheduler and the adapter in that order. Those three fields are set by onStart and shared with
 * onStop.
 */
package org.mule.extension.redis.internal.source;

import java.util.List;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.extension.redis.api.SubscribeChannelAttributes;
import org.mule.extension.redis.internal.connection.RedisConnection;
import org.mule.extension.redis.internal.error.RedisErrorType;
import org.mule.extension.redis.internal.error.exceptions.RedisConnectionException;
import org.mule.extension.redis.internal.error.exceptions.UnableToUnsubscribeException;
import org.mule.extension.redis.internal.service.ChannelSubscription;
import org.mule.extension.redis.internal.service.MessagingAPIService;
import org.mule.extension.redis.internal.service.RedisClientAdapter;
import org.mule.extension.redis.internal.service.dto.MessageDTO;
import org.mule.extension.redis.internal.service.factory.RedisClientAdapterFactory;
import org.mule.extension.redis.internal.service.factory.ServiceFactory;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

@DisplayName("On New Message")
@Alias("subscribe")
@MediaType(value = "*/*", strict = false)
@EmitsResponse
@Streaming
public class SubscribeChannelSource extends Source<String, SubscribeChannelAttributes> {

  private static final Logger logger = LoggerFactory.getLogger(SubscribeChannelSource.class);

  /**
   * The names of the channels to subscribe to.
   */
  @Parameter
  private List<String> channels;

  /**
   * The runtime injects this provider, and the source opens its own connection from it in onStart
   * instead of receiving one per operation.
   */
  @Connection
  private ConnectionProvider<RedisConnection> provider;

  @Inject
  private SchedulerService schedulerService;

  /**
   * Base scheduler configuration from the runtime registry; onStart derives the listener
   * scheduler's name and concurrency limit from it.
   */
  @Inject
  @Named("_muleSchedulerBaseConfig")
  private SchedulerConfig schedulerConfig;

  /**
   * Neither factory holds fields, so one instance of each serves the whole life of the source.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  private RedisClientAdapterFactory clientAdapterFactory = new RedisClientAdapterFactory();

  /**
   * Handle returned by subscribeToChannel; it stays null if subscribing failed, and onStop skips
   * it in that case.
   */
  private ChannelSubscription channelSubscription;

  private RedisClientAdapter redisClientAdapter;

  private Scheduler listenerScheduler;

  @Override
  public void onStart(SourceCallback<String, SubscribeChannelAttributes> sourceCallback) throws MuleException {
    // The connection goes straight to the adapter factory, which accepts only pooled or clustered
    // connections; any other type throws here, before the scheduler exists.
    redisClientAdapter = clientAdapterFactory.getRedisClientAdapter(provider.connect());
    // With max concurrent tasks set to 1, at most one listener task runs on this scheduler at a
    // time.
    listenerScheduler = schedulerService.customScheduler(schedulerConfig
        .withName("redis-subscribe-listener")
        .withMaxConcurrentTasks(1));
    try {
      MessagingAPIService<MessageDTO> messaginService = serviceFactory.getMessagingAPIService(redisClientAdapter,
                                                                                              listenerScheduler);
      channelSubscription = messaginService.subscribeToChannel(messageConsumer(sourceCallback),
                                                              messageErrorHandler(sourceCallback),
                                                              channels);
    } catch (RuntimeException e) {
      // If subscribing throws a runtime exception, the scheduler and adapter created above are
      // released and their fields cleared before the original exception is rethrown.
      listenerScheduler.stop();
      listenerScheduler = null;
      try {
        closeClientAdapter();
      } catch (RuntimeException closeError) {
        // A failure while closing is attached as suppressed, so the subscription error stays the
        // one that propagates.
        e.addSuppressed(closeError);
      } finally {
        redisClientAdapter = null;
      }
      throw e;
    }
  }

  /**
   * Each message becomes a Result whose output is the message payload and whose attributes carry
   * only the channel it arrived on.
   */
  private Consumer<MessageDTO> messageConsumer(SourceCallback<String, SubscribeChannelAttributes> sourceCallback) {
    return messageDTO -> {
      SubscribeChannelAttributes subscribeChannelAttributes = new SubscribeChannelAttributes();
      subscribeChannelAttributes.setChannel(messageDTO.getChannel());
      sourceCallback.handle(Result.<String, SubscribeChannelAttributes>builder()
          .output(messageDTO.getPayload())
          .attributes(subscribeChannelAttributes)
          .build());
    };
  }

  /**
   * Only RedisConnectionException is passed to the runtime as a connection failure through
   * onConnectionException. Unsubscribe failures and every other exception are only logged as
   * warnings.
   */
  private Consumer<RuntimeException> messageErrorHandler(SourceCallback<String, SubscribeChannelAttributes> sourceCallback) {
    return exception -> {
      if (exception instanceof RedisConnectionException) {
        sourceCallback
            .onConnectionException(new ConnectionException("Something nasty has happened with the connection to server.",
                                                           exception));
      } else if (exception instanceof UnableToUnsubscribeException) {
        logger.warn("Unable to unsubscribe from channels.", exception);
      } else {
        logger.warn("Unknown error. Please try again and if the problem persists then contact support team.", exception);
      }
    };
  }

  @Override
  public void onStop() {
    // The nested finally blocks make each step run even when an earlier one throws. The
    // subscription stops first, then the listener scheduler, and the adapter closes last.
    try {
      if (channelSubscription != null) {
        channelSubscription.stop();
      }
    } finally {
      try {
        if (listenerScheduler != null) {
          listenerScheduler.stop();
        }
      } finally {
        closeClientAdapter();
      }
    }
  }

  /**
   * Maps Jedis failures on close to ModuleException with the UNKNOWN error type. The
   * JedisConnectionException catch has to come before JedisException because it is a subclass.
   */
  private void closeClientAdapter() {
    try {
      redisClientAdapter.close();
    } catch (JedisConnectionException e) {
      throw new ModuleException("Unable to close connection.", RedisErrorType.UNKNOWN, e);
    } catch (JedisException e) {
      throw new ModuleException("Unknown error while trying to close connection.", RedisErrorType.UNKNOWN, e);
    }
  }

  /**
   * Replaces the list of channels that the next onStart subscribes to.
   */
  public void setChannels(List<String> channels) {
    this.channels = channels;
  }
}
