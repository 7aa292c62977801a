/*
 * Builds Jedis pool settings from the connector's Pooling parameters. getJedisPoolConfig copies
 * each PoolConfigParams value onto a new JedisPoolConfig, one setter per getter, with no checks or
 * conversions. NonClusteredConnectionProvider.connect() uses it when it creates its JedisPool.
 */
package org.mule.extension.redis.internal.connection.provider;

import org.mule.extension.redis.internal.connection.param.PoolConfigParams;

import redis.clients.jedis.JedisPoolConfig;

public class PoolConverter {

  /**
   * The private constructor means the class serves only its static method and is never
   * instantiated.
   */
  private PoolConverter() {}

  /**
   * Each call returns a new config object, and config must not be null because every line reads
   * from it.
   */
  public static JedisPoolConfig getJedisPoolConfig(PoolConfigParams config) {
    // Any pool setting not copied below keeps the JedisPoolConfig default.
    JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
    jedisPoolConfig.setMaxTotal(config.getMaxTotal());
    jedisPoolConfig.setMaxIdle(config.getMaxIdle());
    jedisPoolConfig.setMinIdle(config.getMinIdle());
    jedisPoolConfig.setLifo(config.getLifo());
    jedisPoolConfig.setFairness(config.getFairness());
    jedisPoolConfig.setMaxWaitMillis(config.getMaxWaitMillis());
    jedisPoolConfig.setMinEvictableIdleTimeMillis(config.getMinEvictableIdleTimeMillis());
    jedisPoolConfig.setSoftMinEvictableIdleTimeMillis(config.getSoftMinEvictableIdleTimeMillis());
    jedisPoolConfig.setNumTestsPerEvictionRun(config.getNumTestsPerEvictionRun());
    jedisPoolConfig.setTestOnCreate(config.getTestOnCreate());
    jedisPoolConfig.setTestOnBorrow(config.getTestOnBorrow());
    jedisPoolConfig.setTestOnReturn(config.getTestOnReturn());
    jedisPoolConfig.setTestWhileIdle(config.getTestWhileIdle());
    jedisPoolConfig.setTimeBetweenEvictionRunsMillis(config.getTimeBetweenEvictionRunsMillis());
    // When blocking is on and all maxTotal objects are in use, a borrower waits up to
    // maxWaitMillis before failing.
    jedisPoolConfig.setBlockWhenExhausted(config.getBlockWhenExhausted());
    jedisPoolConfig.setJmxEnabled(config.getJmxEnabled());
    jedisPoolConfig.setJmxNameBase(config.getJmxNameBase());
    jedisPoolConfig.setJmxNamePrefix(config.getJmxNamePrefix());

    return jedisPoolConfig;
  }

}
