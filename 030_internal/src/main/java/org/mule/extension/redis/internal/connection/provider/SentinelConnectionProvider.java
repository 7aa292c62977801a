/*
 * Builds pooled Redis connections that reach the master through Sentinel. initialise rejects a bad
 * master name, a negative database index and inconsistent credentials before any connection is
 * attempted. connect then parses the sentinel host list and builds two Jedis client
 * configurations, one for the master with database selection and one for the sentinels. It hands
 * the resulting JedisSentinelPool to RedisPoolConnection together with the entry TTL, serializer
 * and scheduler. As a cached provider, the runtime reuses the connection that connect returns
 * instead of asking for a new one per operation.
 */
package org.mule.extension.redis.internal.connection.provider;

import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.mule.extension.redis.internal.connection.ExecutableRedisConnection;
import org.mule.extension.redis.internal.connection.RedisPoolConnection;
import org.mule.extension.redis.internal.connection.param.SentinelConnectionParams;
import org.mule.extension.redis.internal.error.exceptions.InvalidDatabaseIndexException;
import org.mule.extension.redis.internal.error.exceptions.InvalidMasterNameException;
import org.mule.extension.redis.internal.stereotype.ObjectStoreConnectionStereotype;
import org.mule.extension.redis.internal.utils.HostParsingUtils;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.stereotype.Stereotype;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.util.Pool;

@Alias("sentinel")
@DisplayName("Sentinel")
@Stereotype(ObjectStoreConnectionStereotype.class)
public class SentinelConnectionProvider extends RedisSSLConnectionProvider<ExecutableRedisConnection<?>>
        implements CachedConnectionProvider<ExecutableRedisConnection<?>> {

    /**
     * Default port passed to the host parser along with the configured sentinel hosts; 26379 is
     * the usual Sentinel port.
     */
    private static final int DEFAULT_SENTINEL_PORT = 26379;

    private static final Logger logger = LoggerFactory.getLogger(SentinelConnectionProvider.class);

    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private SentinelConnectionParams sentinelConnectionParams;

    /**
     * The pattern is case-insensitive and is used with matches(), so the whole name must be
     * letters, digits, underscore, dot or hyphen: "mymaster-1" passes, "my master" fails, and an
     * empty name fails because of the plus.
     */
    private static final Pattern MASTER_NAME_PATTERN = Pattern.compile("^[a-z0-9_.\\-]+", Pattern.CASE_INSENSITIVE);

    @Override
    public void initialise() throws InitialisationException {
        // Superclass initialisation runs first, so its failures are reported before the
        // sentinel-specific checks.
        super.initialise();
        // A null master name skips the pattern check entirely; only a non-null value is validated.
        if (sentinelConnectionParams.getMasterName() != null
                && !MASTER_NAME_PATTERN.matcher(sentinelConnectionParams.getMasterName()).matches()) {
            throw new InitialisationException(new InvalidMasterNameException(), null);
        }
        // Zero is accepted as the first database index; only negative values are rejected.
        if (sentinelConnectionParams.getIndex() < 0) {
            throw new InitialisationException(new InvalidDatabaseIndexException(), null);
        }
        // Master and sentinel credentials are checked as independent pairs, so each channel may
        // use a different username and password.
        validateAclCredentials(sentinelConnectionParams.getUsername(), sentinelConnectionParams.getPassword());
        validateAclCredentials(sentinelConnectionParams.getSentinelUsername(), sentinelConnectionParams.getSentinelPassword());
    }

    @Override
    public ExecutableRedisConnection<?> connect(Scheduler scheduler, ObjectSerializer serializer,
                                                GenericObjectPoolConfig<Jedis> jedisPoolConfig,
                                                boolean isSSL, SSLParameters sslParameters,
                                                SSLSocketFactory socketFactory) {

        logger.info("Redis connector ready, sentinel hosts: {}, timeout: {}", sentinelConnectionParams.getSentinelsHosts(),
                sentinelConnectionParams.getConnectionTimeout());
        Set<HostAndPort> sentinelHosts = HostParsingUtils.parseHosts(sentinelConnectionParams.getSentinelsHosts(),
                DEFAULT_SENTINEL_PORT);

        final int connectionTimeoutMillis = sentinelConnectionParams.getConnectionTimeoutMillis();
        final int masterSocketTimeoutMillis = sentinelConnectionParams.getSocketTimeoutMillis();
        // The sentinel timeout has its own value and unit; for example, 2 with a seconds unit
        // becomes 2000 ms. The long result is narrowed to int, so it must stay within int range.
        final int sentinelTimeoutMillis = (int) sentinelConnectionParams
                .getSentinelConnectionTimeUnit().toMillis(sentinelConnectionParams.getSentinelConnectionTimeout());
        // Master and sentinel channels use separate credentials and timeouts; only the master selects a database.
        final JedisClientConfig masterConfig =
                baseClientConfig(new ChannelConfig(sentinelConnectionParams.getUsername(),
                        sentinelConnectionParams.getPassword(), connectionTimeoutMillis, masterSocketTimeoutMillis,
                        getConfigName(), isSSL, sslParameters, socketFactory))
                        .database(sentinelConnectionParams.getIndex())
                        .build();
        final JedisClientConfig sentinelConfig = baseClientConfig(new ChannelConfig(sentinelConnectionParams.getSentinelUsername(),
                sentinelConnectionParams.getSentinelPassword(), sentinelTimeoutMillis, getConfigName(),
                isSSL, sslParameters, socketFactory)).build();
        // Jedis asks the listed sentinels for the master registered under the master name, using
        // sentinelConfig on sentinel connections and masterConfig on connections to the master.
        JedisSentinelPool sentinelPool = new JedisSentinelPool(sentinelConnectionParams.getMasterName(), sentinelHosts,
                                                               jedisPoolConfig, masterConfig, sentinelConfig);
        return new RedisPoolConnection((Pool) sentinelPool, sentinelConnectionParams.getEntryTTL(), serializer, scheduler);
    }

}
