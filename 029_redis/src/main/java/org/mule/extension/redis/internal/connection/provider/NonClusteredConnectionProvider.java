/*
 * Provides a cached Mule connection to one Redis host. connect() turns the Pooling group into a
 * JedisPoolConfig through PoolConverter and builds a JedisPool from it and the Connection group.
 * It then logs the settings and wraps the pool, with the entry TTL, in a JedisPoolConnection. The
 * runtime later passes that same connection back to validate(), which checks isValid(), and to
 * disconnect(), which closes it.
 */
package org.mule.extension.redis.internal.connection.provider;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.mule.extension.redis.internal.connection.JedisPoolConnection;
import org.mule.extension.redis.internal.connection.RedisConnection;
import org.mule.extension.redis.internal.connection.param.NonClusteredConnectionParams;
import org.mule.extension.redis.internal.connection.param.PoolConfigParams;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPool;

@Alias("nonclustered")
@DisplayName("NonClustered")
public class NonClusteredConnectionProvider implements CachedConnectionProvider<RedisConnection> {

  private static final Logger logger = LoggerFactory.getLogger(ClusteredConnectionProvider.class);

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private NonClusteredConnectionParams pooledConnectionParams;

  @ParameterGroup(name = "Pooling")
  @Placement(order = 2)
  private PoolConfigParams poolConfig;

  /**
   * Each call builds a new JedisPool, so all pool sizing and eviction behaviour comes from the
   * poolConfig group at the moment of connecting.
   */
  @Override
  public RedisConnection connect() throws ConnectionException {
    JedisPool jedisPool = new JedisPool(PoolConverter.getJedisPoolConfig(poolConfig), pooledConnectionParams.getHost(),
                                        pooledConnectionParams.getPort(), pooledConnectionParams.getConnectionTimeout(),
                                        pooledConnectionParams.getPassword());

    // The password is masked before being logged.
    logger
        .info(String
            .format("Redis connector ready, host: %s, port: %d, timeout: %d, password: %s, pool config: %s",
                    pooledConnectionParams.getHost(), pooledConnectionParams.getPort(),
                    pooledConnectionParams.getConnectionTimeout(), StringUtils
                        .repeat("*", StringUtils.length(pooledConnectionParams.getPassword())),
                    ToStringBuilder.reflectionToString(poolConfig, ToStringStyle.SHORT_PREFIX_STYLE)));

    // The entry TTL is passed on unchanged and may be null when the optional parameter was not
    // set.
    return new JedisPoolConnection(jedisPool, pooledConnectionParams.getEntryTTL());

  }

  /**
   * The runtime calls this with a connection that connect() returned, so closing it here releases
   * what that call created.
   */
  @Override
  public void disconnect(RedisConnection conn) {
    conn.close();
  }

  /**
   * Success or failure depends only on the connection's own isValid() answer; a failure carries a
   * fixed message and a null exception.
   */
  @Override
  public ConnectionValidationResult validate(RedisConnection conn) {
    if (conn.isValid()) {
      return ConnectionValidationResult.success();
    }
    return ConnectionValidationResult.failure("Connection is no longer valid", null);
  }


}
