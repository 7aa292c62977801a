package org.mule.extension.redis.internal.config;

import org.mule.extension.redis.internal.connection.provider.ClusteredConnectionProvider;
import org.mule.extension.redis.internal.connection.provider.NonClusteredConnectionProvider;
import org.mule.extension.redis.internal.connection.provider.SentinelConnectionProvider;
import org.mule.extension.redis.internal.operation.RedisOperations;
import org.mule.extension.redis.internal.source.SubscribeChannelSource;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * One configuration holds the operations, the channel subscription source and the providers, so
 * each configuration element picks a "nonclustered", "clustered" or "sentinel" connection.
 */
@Operations(RedisOperations.class)
@ConnectionProviders({NonClusteredConnectionProvider.class, ClusteredConnectionProvider.class, SentinelConnectionProvider.class})
@Sources({SubscribeChannelSource.class})
@Configuration(name = "redis")
@DisplayName("Redis")
public class RedisConfiguration {

}
