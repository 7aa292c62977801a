package org.mule.extension.redis.internal.connection;

import java.util.function.Function;

import org.mule.extension.redis.internal.service.RedisClientAdapter;
import org.mule.extension.redis.internal.service.pool.PooledClientAdapter;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.ObjectSerializer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.Pool;

/**
 * Connection over a pool of Jedis clients (a single server or a sentinel-watched master); each
 * command borrows one client and returns it.
 */
public class RedisPoolConnection extends ExecutableRedisConnection<Jedis> {

  private final Pool<Jedis> pool;

  public RedisPoolConnection(Pool<Jedis> pool, Integer entryTTL, ObjectSerializer objectSerializer, Scheduler scheduler) {
    super(entryTTL, objectSerializer, scheduler);
    this.pool = pool;
  }

  public RedisPoolConnection(String name, Pool<Jedis> pool, Integer entryTTL, ObjectSerializer objectSerializer,
                             SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
    super(name, entryTTL, objectSerializer, schedulerService, schedulerConfig);
    this.pool = pool;
  }

  @Override
  protected <R> R runOnClient(Function<Jedis, R> command) {
    try (Jedis jedis = pool.getResource()) {
      return command.apply(jedis);
    }
  }

  public RedisClientAdapter getClientAdapter() {
    return new PooledClientAdapter(pool);
  }

  @Override
  public void close() {
    super.close();
    pool.close();
  }

  @Override
  public boolean isValid() {
    return !pool.isClosed();
  }

  /**
   * A PING on a borrowed client, so an unreachable server or a refused login fails validation.
   */
  @Override
  public void validate() {
    super.validate();
    try (Jedis jedis = pool.getResource()) {
      jedis.ping();
    }
  }
}
