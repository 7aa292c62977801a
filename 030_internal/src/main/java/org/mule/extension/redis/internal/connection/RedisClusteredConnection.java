package org.mule.extension.redis.internal.connection;

import java.util.function.Function;

import org.mule.extension.redis.internal.service.RedisClientAdapter;
import org.mule.extension.redis.internal.service.cluster.ClusteredClientAdapter;

import redis.clients.jedis.JedisCluster;

/**
 * Connection over a JedisCluster client, which routes each command to the node owning its key.
 */
public class RedisClusteredConnection extends ExecutableRedisConnection<JedisCluster> {

  private final JedisCluster jedisCluster;

  public RedisClusteredConnection(JedisCluster jedisCluster, Integer entryTTL) {
    super(entryTTL);
    this.jedisCluster = jedisCluster;
  }

  @Override
  protected <R> R runOnClient(Function<JedisCluster, R> command) {
    return command.apply(jedisCluster);
  }

  public RedisClientAdapter getClientAdapter() {
    return new ClusteredClientAdapter(jedisCluster);
  }

  @Override
  public void close() {
    super.close();
    jedisCluster.close();
  }

  /**
   * Only checks that a cluster client was supplied; no node is contacted.
   */
  @Override
  public boolean isValid() {
    return jedisCluster != null;
  }
}
