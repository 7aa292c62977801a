/*
 * Turns Redis pattern subscriptions into callbacks. subscribeToChannel starts a blocking Jedis
 * psubscribe on a background thread, and a ChannelMessageListener decodes each pattern message
 * into a MessageDTO for the caller's consumer. Failures while subscribing go to the caller's error
 * handler, wrapped as RedisConnectionException when Jedis reports a connection problem. The
 * returned ChannelSubscription stops the listener and, when this class created the thread, shuts
 * that thread down.
 */
package org.mule.extension.redis.internal.service;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.mule.extension.redis.internal.error.exceptions.RedisConnectionException;
import org.mule.extension.redis.internal.error.exceptions.UnableToUnsubscribeException;
import org.mule.extension.redis.internal.service.dto.MessageDTO;
import org.mule.extension.redis.internal.utils.RedisUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.util.SafeEncoder;

public class RedisMessagingAPIService implements MessagingAPIService<MessageDTO> {

  private static final Logger logger = LoggerFactory.getLogger(RedisMessagingAPIService.class);
  private RedisClientAdapter client;
  /**
   * May be null: then each subscription gets its own single-thread executor, which this class
   * shuts down on unsubscribe. A provided executor is never shut down here.
   */
  private final ExecutorService providedListenerExecutor;

  public RedisMessagingAPIService(RedisClientAdapter client) {
    this(client, null);
  }

  public RedisMessagingAPIService(RedisClientAdapter client, ExecutorService listenerExecutor) {
    Objects.requireNonNull(client, "Invalid client. Client cannot be null.");
    this.client = client;
    this.providedListenerExecutor = listenerExecutor;
  }

  @Override
  public ChannelSubscription subscribeToChannel(Consumer<MessageDTO> consumer,
                                                Consumer<RuntimeException> errorHandler,
                                                List<String> channels) {
    checkPreconditionsForChannelList(channels);

    // Decided on each call, so the cleanup lambda knows whether the executor is its own to stop.
    final boolean ownsExecutor = (providedListenerExecutor == null);
    final ExecutorService executorExecutingListener =
        ownsExecutor ? Executors.newSingleThreadExecutor() : providedListenerExecutor;

    final BinaryJedisPubSub channelListener = new ChannelMessageListener(consumer);

    // psubscribe blocks its thread until the listener unsubscribes, which is why it runs on the
    // executor rather than on the caller's thread.
    executorExecutingListener
        .submit(
            () -> {
              executeWithExceptionHandling(
                  client,
                  actualClient ->
                      actualClient.psubscribe(
                          channelListener, RedisUtils.getPatternsFromChannels(channels)),
                  errorHandler);
            });

    // Cleanup calls punsubscribe first, so the blocking psubscribe returns and frees the thread,
    // and then stops an owned executor.
    return () -> {
      try {
        logger.debug("Unsubscribing channel listener.");
        channelListener.punsubscribe();
        logger.debug("Successfully unsubscribed from channel.");
      } catch (JedisException e) {
        errorHandler.accept(new UnableToUnsubscribeException("Unknown error while trying to unsubscribe.", e));
      }

      if (!ownsExecutor) {
        return;
      }

      try {
        executorExecutingListener.shutdown();
        // Waits up to 3 seconds for the subscription task to finish before forcing it with
        // shutdownNow.
        if (!executorExecutingListener.awaitTermination(3L, TimeUnit.SECONDS)) {
          executorExecutingListener.shutdownNow();
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag that the catch cleared, then forces shutdown anyway.
        Thread.currentThread().interrupt();
        executorExecutingListener.shutdownNow();
        logger.warn("Interrupted while awaiting executor shutdown; forced shutdown.", e);
      }
    };
  }

  private void checkPreconditionsForChannelList(List<String> channels) {
    Objects.requireNonNull(channels, "The list of channels cannot be null.");
    if (channels.isEmpty()) {
      throw new IllegalArgumentException("The list of channels cannot be empty.");
    }
  }

  private void executeWithExceptionHandling(
      RedisClientAdapter client,
      Consumer<RedisClientAdapter> methodToExecute,
      Consumer<RuntimeException> errorHandler) {
    try {
      methodToExecute.accept(client);
    } catch (JedisConnectionException e) {
      errorHandler.accept(new RedisConnectionException("Unable to establish connection with server.", e));
    } catch (RuntimeException e) {
      errorHandler.accept(e);
    }
  }

  public static class ChannelMessageListener extends BinaryJedisPubSub {

    private java.util.function.Consumer<MessageDTO> consumer;

    public ChannelMessageListener(java.util.function.Consumer<MessageDTO> consumer) {
      this.consumer = consumer;
    }

    @Override
    public void onPMessage(byte[] pattern, byte[] channel, byte[] message) {
      consumer.accept(new MessageDTO(SafeEncoder.encode(channel), SafeEncoder.encode(message)));
    }
  }
}
