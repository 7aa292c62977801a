/*
 * Builds the service objects used over a Redis connection. getService picks a clustered or pooled
 * API service by the connection's concrete type. The messaging overloads wrap a client adapter,
 * one of them together with an executor for listener work. The factory keeps no state, and create
 * is only a static constructor, so each call builds a new service.
 */
package org.mule.extension.redis.internal.service.factory;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.mule.extension.redis.internal.connection.RedisClusteredConnection;
import org.mule.extension.redis.internal.connection.RedisConnection;
import org.mule.extension.redis.internal.connection.RedisPoolConnection;
import org.mule.extension.redis.internal.service.ClusteredApiService;
import org.mule.extension.redis.internal.service.MessagingAPIService;
import org.mule.extension.redis.internal.service.PooledApiService;
import org.mule.extension.redis.internal.service.RedisAPIService;
import org.mule.extension.redis.internal.service.RedisClientAdapter;
import org.mule.extension.redis.internal.service.RedisMessagingAPIService;
import org.mule.extension.redis.internal.service.dto.MessageDTO;

public class ServiceFactory {

  public static ServiceFactory create() {
    return new ServiceFactory();
  }

  public RedisAPIService getService(RedisConnection connection) {
    if (connection instanceof RedisClusteredConnection) {
      return new ClusteredApiService((RedisClusteredConnection) connection);
    } else if (connection instanceof RedisPoolConnection) {
      return new PooledApiService((RedisPoolConnection) connection);
    }
    // Any other connection type, and a null connection, falls through to a null result, so callers
    // have to check it before use.
    return null;
  }

  public MessagingAPIService<MessageDTO> getMessagingAPIService(RedisClientAdapter redisClient) {
    Objects.requireNonNull(redisClient, "RedisClientAdapter cannot be null.");
    return new RedisMessagingAPIService(redisClient);
  }

  /**
   * Both arguments are checked before construction, so a missing one fails here with a
   * NullPointerException carrying the given message rather than later inside the service.
   */
  public MessagingAPIService<MessageDTO> getMessagingAPIService(RedisClientAdapter redisClient,
                                                                ExecutorService listenerExecutor) {
    Objects.requireNonNull(redisClient, "RedisClientAdapter cannot be null.");
    Objects.requireNonNull(listenerExecutor, "listenerExecutor cannot be null.");
    return new RedisMessagingAPIService(redisClient, listenerExecutor);
  }

}
