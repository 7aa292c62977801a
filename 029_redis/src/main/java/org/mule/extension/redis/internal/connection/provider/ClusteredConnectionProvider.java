package org.mule.extension.redis.internal.connection.provider;

import static org.mule.runtime.api.connection.ConnectionValidationResult.failure;
import static org.mule.runtime.api.connection.ConnectionValidationResult.success;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.mule.extension.redis.api.connection.param.ClusteredConnectionParams;
import org.mule.extension.redis.internal.connection.RedisClusteredConnection;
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

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

/**
 * This class, as any other one regarding the Mule SDK, is meant to handle the {@link RedisConnection}.
 */
@Alias("clustered")
@DisplayName("Clustered")
public class ClusteredConnectionProvider implements ConnectionProvider<RedisConnection> {

    private static final Logger logger = LoggerFactory.getLogger(ClusteredConnectionProvider.class);

    @ParameterGroup(name = "Connection")
    @Placement(order = 1)
    private ClusteredConnectionParams clusterConnectionParams;

    /**
     * This method must return a new instance of {@link RedisConnection} of Clustered Redis server(s).
     *
     * @return A brand new instance of this connector's {@link RedisConnection}.
     * @throws ConnectionException This exception is automatically handled by Mule.
     */
    @Override
    public RedisConnection connect() throws ConnectionException {
        String clusterHosts = clusterConnectionParams.getClusterHosts();
        final JedisPoolConfig poolConfig = clusterConnectionParams.getPoolConfig();
        int connectionTimeout = clusterConnectionParams.getConnectionTimeout();
        // The set drops repeated pairs, so "a:7000,a:7000" yields a single seed node.
        final Set<HostAndPort> jedisClusterNodes = new HashSet<>();
        jedisClusterNodes.addAll(this.parseHosts(clusterHosts));
        // The timeout and pool config given here apply to the connections JedisCluster opens to
        // these seed nodes.
        final JedisCluster jedisCluster = new JedisCluster(jedisClusterNodes, connectionTimeout, (GenericObjectPoolConfig) poolConfig);
        // The pool config is dumped field by field through reflection; clustered connections take
        // no password, so nothing needs masking.
        logger.info(String.format("Redis connector ready, clusterHosts: %s, timeout: %d, pool config: %s",
                clusterHosts, connectionTimeout, ToStringBuilder.reflectionToString(poolConfig, ToStringStyle.SHORT_PREFIX_STYLE)));

        // JedisCluster does not use the TTL; it travels on the connection so operations can read
        // it.
        return new RedisClusteredConnection(jedisCluster, clusterConnectionParams.getEntryTTL());
    }

    /**
     * This method is called by Mule to disconnect from the {@link RedisConnection},
     *
     * @param conn The connection to be used for disconnection.
     */
    @Override
    public void disconnect(RedisConnection conn) {
        // Delegates to close(); an UnableToCloseConnection from there reaches Mule.
        conn.close();
    }

    /**
     * Parses and converts the provided {@code hosts} into {@code HostAndPort} objects.
     *
     * @param hosts A comma-separated list of host-pairs.
     *              For instance: "host1:port1,host2:port2,host3:port3".
     * @return A list of {@code HostAndPort} objects.
     */
    private List<HostAndPort> parseHosts(String hosts) {
        List<HostAndPort> hostAndPorts = new ArrayList<>();

        // hosts must be non-null. Each entry must read "host:port", with "h1:7000,h2:7001" giving
        // h1/7000 and h2/7001. Entries are not trimmed, so "7001 " fails parseInt. An entry with
        // no colon throws ArrayIndexOutOfBoundsException, and any fields after the second are
        // ignored.
        String[] hostsList = hosts.split(",");
        for (String hostAndPort : hostsList) {
            String[] fields = hostAndPort.split(":");
            hostAndPorts.add(new HostAndPort(fields[0], Integer.parseInt(fields[1])));
        }

        return hostAndPorts;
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
        // The failure carries no exception because isValid only reports a boolean.
        if (conn.isValid()) {
            return success();
        } else {
            return failure("Connection is no longer valid", null);
        }
    }
}
