/*
 * Wraps a JedisPool as a RedisConnection, the non-clustered counterpart of the cluster-backed
 * connection. The base class gets the name, TTL, serializer and scheduler settings, and this class
 * owns the pool. Closing runs the base close first and then shuts the pool, and validation borrows
 * one pooled client to echo the server.
 */
package org.mule.extension.redis.internal.connection;

import org.mule.extension.redis.internal.error.exceptions.UnableToCloseConnection;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisPoolConnection extends RedisConnection {

  private static final Logger logger = LoggerFactory.getLogger(JedisPoolConnection.class);

  private JedisPool jedisPool;

  public JedisPool getJedisPool() {
    return jedisPool;
  }

  public JedisPoolConnection(String name, JedisPool jedisPool, ObjectSerializer objectSerializer, SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
    super(name, objectSerializer, schedulerService, schedulerConfig);
    this.jedisPool = jedisPool;
  }

  public JedisPoolConnection(String name, JedisPool jedisPool, Integer entryTTL, ObjectSerializer objectSerializer, SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
    super(name, entryTTL, objectSerializer, schedulerService, schedulerConfig);
    this.jedisPool = jedisPool;
  }

  /**
   * Any exception while closing the pool, not only an IOException, is logged and rethrown as
   * UnableToCloseConnection.
   */
  @Override
  public void close() {
    super.close();
    try {
      if(jedisPool != null) {
        jedisPool.close();
      }
    }catch (Exception e) {
      logger.error("Unable to end connection.", e);
      throw new UnableToCloseConnection("Unable to end connection.", e);
    }

  }

  /**
   * A non-null pool counts as valid, and no server call is made.
   */
  @Override
  public boolean isValid() {
    return this.jedisPool != null;
  }

  @Override
  public void validate() {
    super.validate();
    // return the borrowed resource to the pool after the check
    try (Jedis jedis = jedisPool.getResource()) {
      jedis.echo("ping");
    }
  }
}
