/*
 * Looks up the client adapter for a Redis connection by its concrete type. Pooled and clustered
 * connections each return their own adapter. Any other type, including a null connection, fails
 * the instanceof checks and ends in an IllegalArgumentException.
 */
package org.mule.extension.redis.internal.service.factory;

import org.mule.extension.redis.internal.connection.RedisClusteredConnection;
import org.mule.extension.redis.internal.connection.RedisConnection;
import org.mule.extension.redis.internal.connection.RedisPoolConnection;
import org.mule.extension.redis.internal.service.RedisClientAdapter;

public class RedisClientAdapterFactory {

  public RedisClientAdapter getRedisClientAdapter(RedisConnection redisConnection) {
    if (redisConnection instanceof RedisPoolConnection) {
      return ((RedisPoolConnection) redisConnection).getClientAdapter();
    } else if (redisConnection instanceof RedisClusteredConnection) {
      return ((RedisClusteredConnection) redisConnection).getClientAdapter();
    } else {
      throw new IllegalArgumentException("Invalid instance of redis connection.");
    }
  }
}
