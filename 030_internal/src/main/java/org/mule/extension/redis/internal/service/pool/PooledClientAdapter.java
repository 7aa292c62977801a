package org.mule.extension.redis.internal.service.pool;

import java.util.Objects;

import org.mule.extension.redis.internal.service.RedisClientAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.Pool;

/**
 * Adapter to a pool of Jedis clients: a subscription holds one borrowed client while it lasts.
 */
public class PooledClientAdapter implements RedisClientAdapter {

  private static final Logger logger = LoggerFactory.getLogger(PooledClientAdapter.class);
  private final Pool<Jedis> pool;

  public PooledClientAdapter(Pool<Jedis> pool) {
    Objects.requireNonNull(pool, "Jedis pool cannot be null.");
    this.pool = pool;
  }

  @Override
  public void psubscribe(BinaryJedisPubSub jedisPubSub, byte[][] patterns) {
    logger.debug("Calling \"psubscribe\" on a pooled client.");
    // Blocks until the listener unsubscribes; the client goes back to the pool afterwards.
    try (Jedis jedis = pool.getResource()) {
      jedis.psubscribe(jedisPubSub, patterns);
    }
  }

  /**
   * The pool belongs to the connection the subscriber made for itself, so it is closed here.
   */
  @Override
  public void close() {
    pool.close();
  }
}
