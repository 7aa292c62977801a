package org.mule.extension.redis.internal.config;

import org.mule.extension.redis.internal.connection.provider.ClusteredConnectionProvider;
import org.mule.extension.redis.internal.connection.provider.PooledConnectionProvider;
import org.mule.extension.redis.internal.operation.RedisOperations;
import org.mule.extension.redis.internal.operation.SubscribeChannelSource;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * One configuration holds the operations, the channel subscription source and both providers, so
 * each configuration element picks either a "clustered" or a "pooled" connection.
 */
@Operations(RedisOperations.class)
@ConnectionProviders({ClusteredConnectionProvider.class, PooledConnectionProvider.class})
@Sources({SubscribeChannelSource.class})
@Configuration(name = "redis")
@DisplayName("Redis")
public class RedisConfiguration {

}
