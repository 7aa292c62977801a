/*
 * Builds single-server Redis connections for a configuration. Connect creates a JedisPool from the
 * Connection and Pooling parameter groups and logs the settings with the password masked. It then
 * wraps the pool in a started RedisPoolConnection named after the configuration. The runtime
 * caches the resulting connection, calls validate to check it and calls disconnect to release it,
 * and both of these delegate to the connection itself.
 */
package org.mule.extension.redis.internal.connection.provider;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.mule.connectors.commons.template.connection.ConnectorConnectionProvider;
import org.mule.extension.redis.internal.connection.RedisConnection;
import org.mule.extension.redis.internal.connection.RedisPoolConnection;
import org.mule.extension.redis.internal.connection.param.NonClusteredConnectionParams;
import org.mule.extension.redis.internal.connection.param.PoolConfigParams;
import org.mule.extension.redis.internal.stereotype.ObjectStoreConnectionStereotype;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.stereotype.Stereotype;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPool;

@Alias("nonclustered")
@DisplayName("NonClustered")
@Stereotype(ObjectStoreConnectionStereotype.class) 
public class NonClusteredConnectionProvider extends ConnectorConnectionProvider<RedisConnection> implements
        CachedConnectionProvider<RedisConnection> {

  private static final Logger logger = LoggerFactory.getLogger(NonClusteredConnectionProvider.class);

  /**
   * Set by the runtime to the configuration's name and passed on as the connection name.
   */
  @RefName
  private String configName;

  /**
   * The runtime's default serializer, injected and forwarded to every connection this provider
   * builds, together with the scheduler service and base scheduler config below.
   */
  @Inject
  @Named("_muleDefaultObjectSerializer")
  private ObjectSerializer objectSerializer;

  @Inject
  private SchedulerService schedulerService;

  @Inject
  @Named("_muleSchedulerBaseConfig")
  private SchedulerConfig schedulerConfig;

  @ParameterGroup(name = "Connection")
  @Placement(order = 1)
  private NonClusteredConnectionParams pooledConnectionParams;

  @ParameterGroup(name = "Pooling")
  @Placement(order = 2)
  private PoolConfigParams poolConfig;

  @Override
  public RedisConnection connect() {

    // PoolConverter turns the Pooling group into Jedis pool settings, while host, port, timeout
    // and password come from the Connection group.
    JedisPool jedisPool = new JedisPool(PoolConverter.getJedisPoolConfig(poolConfig),
            this.pooledConnectionParams.getHost(),
            this.pooledConnectionParams.getPort(),
            this.pooledConnectionParams.getConnectionTimeout(),
            this.pooledConnectionParams.getPassword());

    // The password is logged as one asterisk per character, so "abc" shows as "***". A null
    // password shows as an empty string because StringUtils.length returns 0 for null. The pool
    // settings are printed by reflection over their fields.
    logger.info(String.format("Redis connector ready, host: %s, port: %d, timeout: %d, password: %s, pool config: %s",
            this.pooledConnectionParams.getHost(),
            this.pooledConnectionParams.getPort(),
            this.pooledConnectionParams.getConnectionTimeout(),
            StringUtils.repeat("*", StringUtils.length(this.pooledConnectionParams.getPassword())),
            ToStringBuilder.reflectionToString(poolConfig, ToStringStyle.SHORT_PREFIX_STYLE)));

    RedisPoolConnection jedisPoolConnection = new RedisPoolConnection(configName,
            jedisPool, this.pooledConnectionParams.getEntryTTL(), objectSerializer, schedulerService, schedulerConfig);
    // The connection is started here, so the runtime receives a started connection.
    jedisPoolConnection.start();
    return jedisPoolConnection;
  }

  @Override
  public void disconnect(RedisConnection conn) {
    conn.disconnect();
  }

  /**
   * Turns any exception from the connection's own validate into a failure result instead of
   * letting it propagate to the runtime.
   */
  @Override
  public ConnectionValidationResult validate(RedisConnection conn) {
    try {
      conn.validate();
      return ConnectionValidationResult.success();
    } catch (Exception e) {
      return ConnectionValidationResult.failure("Connection is no longer valid", e);
    }
  }
}
