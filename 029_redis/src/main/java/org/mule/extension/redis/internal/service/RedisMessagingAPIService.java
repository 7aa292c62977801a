/*
 * Runs a pattern subscription to a list of channels on its own single-thread executor and hands
 * each received message to the caller's consumer as a MessageDTO. subscribeToChannel validates the
 * list, starts psubscribe through the RedisClientAdapter and returns a StopCallback. Calling that
 * callback ends the subscription and releases the executor thread. Errors raised while subscribing
 * go to the caller's errorHandler instead of being thrown from subscribeToChannel.
 */
package org.mule.extension.redis.internal.service;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.mule.extension.redis.internal.service.dto.MessageDTO;
import org.mule.extension.redis.internal.service.exception.RedisConnectionException;
import org.mule.extension.redis.internal.service.exception.UnableToUnsubscribeException;
import org.mule.extension.redis.internal.utils.RedisUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.SafeEncoder;

public class RedisMessagingAPIService implements MessagingAPIService<MessageDTO> {

  private static final Logger logger = LoggerFactory.getLogger(RedisMessagingAPIService.class);

  private RedisClientAdapter client;

  public RedisMessagingAPIService(RedisClientAdapter client) {
    // Checking here makes a null client fail at construction instead of on the executor thread,
    // where it would only reach errorHandler.
    Objects.requireNonNull(client, "Invalid client. Client cannot be null.");
    this.client = client;
  }

  /**
   * Invokes a listener to channels in a new thread.
   */
  @Override
  public StopCallback subscribeToChannel(Consumer<MessageDTO> consumer, Consumer<RuntimeException> errorHandler,
                                         List<String> channels) {
    // Validation runs before any thread is created, so a null or empty list throws straight to the
    // caller.
    checkPreconditionsForChannelList(channels);
    // One executor per subscription, so each blocked psubscribe holds its own thread and one stop
    // does not affect other subscriptions.
    ExecutorService executorExecutingListener = Executors.newSingleThreadExecutor();
    // Kept in a local so the returned callback can check and end this same subscription.
    BinaryJedisPubSub channelListener = new ChannelMessageListener(consumer);
    // The Future from submit is discarded, so failures reach the caller only through errorHandler.
    executorExecutingListener.submit(() -> executeWithExceptionHandling(client,
                                                                        client -> client
                                                                            .psubscribe(channelListener,
                                                                                        RedisUtils.getPatternsFromChannels(channels)),
                                                                        errorHandler));

    // The listener is unsubscribed first, so that the blocked psubscribe returns. Shutdown cannot
    // interrupt a blocked psubscribe, so without unsubscribing the wait would run its full 3 seconds.
    // A task that has not started yet is dropped from the queue by shutdownNow.
    return () -> {
      try {
        // isSubscribed is false before psubscribe has begun or after it has ended; punsubscribe is
        // then skipped and shutdownNow handles the rest.
        if (channelListener.isSubscribed()) {
          logger.debug("Unsubscribing channel listener.");
          channelListener.punsubscribe();
          logger.debug("Successfully unsubscribed from channel.");
        }
      } catch (JedisConnectionException e) {
        // A connection failure while unsubscribing is reported, and the executor shutdown below
        // still runs.
        errorHandler.accept(new UnableToUnsubscribeException("Unknown error while trying to unsubscribe.", e));
      }
      try {
        executorExecutingListener.shutdownNow();
        // Waits at most 3 seconds; if the thread is still running after that, stop returns anyway.
        executorExecutingListener.awaitTermination(3, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        logger.error("Unable to gracefully shutdown executor service.", e);
      }
    };
  }

  private void checkPreconditionsForChannelList(List<String> channels) {
    Objects.requireNonNull(channels, "The list of channels cannot be null.");
    if (channels.isEmpty()) {
      throw new IllegalArgumentException("The list of channels cannot be empty.");
    }
  }

  private void executeWithExceptionHandling(RedisClientAdapter client, Consumer<RedisClientAdapter> methodToExecute,
                                            Consumer<RuntimeException> errorHandler) {
    // A JedisConnectionException is wrapped before it is handed to errorHandler. Any other runtime
    // exception is handed to errorHandler as it is.
    try {
      methodToExecute.accept(client);
    } catch (JedisConnectionException e) {
      errorHandler.accept(new RedisConnectionException("Unable to establish connection with server.", e));
    } catch (RuntimeException e) {
      errorHandler.accept(e);
    }
  }

  /**
   * Listener for redis events.
   *
   */
  public static class ChannelMessageListener extends BinaryJedisPubSub {

    private Consumer<MessageDTO> consumer;

    public ChannelMessageListener(Consumer<MessageDTO> consumer) {
      this.consumer = consumer;
    }

    @Override
    public void onPMessage(byte[] pattern, byte[] channel, byte[] message) {
      // Channel and message are decoded from bytes to Strings with SafeEncoder; the matching
      // pattern is dropped.
      consumer.accept(new MessageDTO(SafeEncoder.encode(channel), SafeEncoder.encode(message)));
    }
  }
}
