/*
 * Wraps a JedisCluster client as a RedisConnection. The base class receives the name, optional
 * entry TTL, serializer and scheduler settings, while this class owns the cluster client. Closing
 * runs the base close first and then closes the cluster, and validation adds a live echo round
 * trip to the base checks.
 */
package org.mule.extension.redis.internal.connection;

import java.io.IOException;

import org.mule.extension.redis.internal.error.exceptions.UnableToCloseConnection;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class JedisClusteredConnection extends RedisConnection {

  private static final Logger logger = LoggerFactory.getLogger(JedisClusteredConnection.class);

  private JedisCluster jedisCluster;

  public JedisCluster getJedisCluster() {
    return jedisCluster;
  }

  public JedisClusteredConnection(String name, JedisCluster jedisCluster, ObjectSerializer objectSerializer, SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
    super(name, objectSerializer, schedulerService, schedulerConfig);
    this.jedisCluster = jedisCluster;
  }

  public JedisClusteredConnection(String name, JedisCluster jedisCluster, Integer entryTTL, ObjectSerializer objectSerializer, SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
    super(name, entryTTL, objectSerializer, schedulerService, schedulerConfig);
    this.jedisCluster = jedisCluster;
  }

  /**
   * The base close runs before the cluster is closed. An IOException from the cluster is logged
   * and rethrown as UnableToCloseConnection, so callers get a Redis error instead of a checked
   * exception.
   */
  @Override
  public void close() {
    super.close();
    try {
      if(jedisCluster != null) {
        jedisCluster.close();
      }
    }catch (IOException e) {
      logger.error("Unable to end connection.", e);
      throw new UnableToCloseConnection("Unable to end connection.", e);
    }
  }

  /**
   * Only checks that a cluster client was supplied and sends nothing to the server, unlike
   * validate.
   */
  @Override
  public boolean isValid() {
    return this.jedisCluster != null;
  }

  @Override
  public void validate() {
    super.validate();
    // A failed round trip comes out as an exception from Jedis, after the base checks have passed.
    jedisCluster.echo("ping");
  }
}
