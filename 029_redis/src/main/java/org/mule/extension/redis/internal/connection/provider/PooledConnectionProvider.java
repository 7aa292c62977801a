package org.mule.extension.redis.internal.connection.provider;

import static org.mule.runtime.api.connection.ConnectionValidationResult.failure;
import static org.mule.runtime.api.connection.ConnectionValidationResult.success;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.mule.extension.redis.api.connection.param.PooledConnectionParams;
import org.mule.extension.redis.internal.connection.JedisPoolConnection;
import org.mule.extension.redis.internal.connection.RedisConnection;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPool;

/**
 * This class, as any other one regarding the Mule SDK, is meant to handle the {@link RedisConnection}.
 */

@Alias("pooled")
@DisplayName("Pooled")
public class PooledConnectionProvider implements ConnectionProvider<RedisConnection> {

    private static final Logger logger = LoggerFactory.getLogger(PooledConnectionProvider.class);

    /**
     * Flattened into the provider's "Connection" group, so the params appear as this provider's
     * own fields.
     */
    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private PooledConnectionParams pooledConnectionParams;

    /**
     * This method must return a new instance of {@link RedisConnection} of pooled Redis server(s).
     *
     * @return A brand new instance of this connector's {@link RedisConnection}.
     * @throws ConnectionException This exception is automatically handled by Mule.
     */
    @Override
    public RedisConnection connect() throws ConnectionException {
        JedisPool jedisPool = new JedisPool(pooledConnectionParams.getPoolConfig(), pooledConnectionParams.getHost(),
                pooledConnectionParams.getPort(), pooledConnectionParams.getConnectionTimeout(), pooledConnectionParams.getPassword());

        // The password is masked by length, so "secret" logs as "******" and a null password logs
        // as an empty string. The pool config is written out field by field through reflection.
        logger.info(String.format("Redis connector ready, host: %s, port: %d, timeout: %d, password: %s, pool config: %s",
                pooledConnectionParams.getHost(), pooledConnectionParams.getPort(), pooledConnectionParams.getConnectionTimeout(),
                StringUtils.repeat("*", StringUtils.length(pooledConnectionParams.getPassword())),
                ToStringBuilder.reflectionToString(pooledConnectionParams.getPoolConfig(), ToStringStyle.SHORT_PREFIX_STYLE))
        );
        // Every connect() builds a fresh JedisPool, so each Mule connection owns its own pool;
        // entryTTL travels along for operations to read.
        return new JedisPoolConnection(jedisPool, pooledConnectionParams.getEntryTTL());
    }

    /**
     * This method is called by Mule to disconnect from the {@link RedisConnection},
     *
     * @param conn The connection to be used for disconnection.
     */
    @Override
    public void disconnect(RedisConnection conn) {
        // The provider keeps no reference to the pool, so closing the connection is the only path
        // that reaches it.
        conn.close();
    }

    /**
     * This method is invoked by Mule in order to make sure the Redis connection is in appropriate conditions for the connector
     * to proceed with its operations.
     *
     * @param conn The connector's {@link RedisConnection}.
     * @return The result of the result of the validation.
     */
    @Override
    public ConnectionValidationResult validate(RedisConnection conn) {
        // The result rests only on conn.isValid(), and no exception accompanies the failure.
        if (conn.isValid()) {
            return success();
        } else {
            return failure("Connection is no longer valid", null);
        }
    }
}
