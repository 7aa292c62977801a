/*
 * Holds the settings that ClusteredConnectionProvider reads in connect(): clusterHosts is split
 * into host and port nodes, connectionTimeout and poolConfig go to the JedisCluster constructor,
 * and entryTTL is handed to the resulting connection.
 */
package org.mule.extension.redis.api.connection.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

import redis.clients.jedis.JedisPoolConfig;

public class ClusteredConnectionParams {

    /**
     * A comma-separated list of host-pairs.
     * For instance: "host1:port1,host2:port2,host3:port3".
     */
    @Parameter
    @Optional
    @Placement(tab = "Connection", order = 1)
    private String clusterHosts;

    /**
     * Timeout in milliseconds, passed unchanged to JedisCluster; it falls back to 2000 when unset.
     */
    @Parameter
    @Optional(defaultValue = "2000")
    @Placement(tab = "Connection", order = 2)
    private int connectionTimeout;

    /**
     * Time-To-Live, in seconds, for data to be expired.
     */
    @Parameter
    @Optional
    @Placement(tab = "Connection", order = 3)
    private Integer entryTTL;

    /**
     * Not optional, unlike the pooled variant; connect() casts it to GenericObjectPoolConfig,
     * which JedisPoolConfig extends.
     */
    @Parameter
    @Placement(tab = "Connection", order = 4)
    private JedisPoolConfig poolConfig = new JedisPoolConfig();

    /**
     * Returned as given; parseHosts needs each comma-separated entry to hold a host and a numeric
     * port joined by ':'.
     */
    public String getClusterHosts() {
        return clusterHosts;
    }

    public void setClusterHosts(String clusterHosts) {
        this.clusterHosts = clusterHosts;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getEntryTTL() {
        return entryTTL;
    }

    public void setEntryTTL(Integer entryTTL) {
        this.entryTTL = entryTTL;
    }

    public JedisPoolConfig getPoolConfig() {
        return poolConfig;
    }

    public void setPoolConfig(JedisPoolConfig poolConfig) {
        this.poolConfig = poolConfig;
    }
}
