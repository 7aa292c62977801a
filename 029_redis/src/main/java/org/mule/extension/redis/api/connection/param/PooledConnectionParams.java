/*
 * Holds the single-server settings that PooledConnectionProvider reads in connect(): host, port,
 * connectionTimeout, password and poolConfig build a JedisPool, and entryTTL is passed on to the
 * JedisPoolConnection that wraps it. The values are also logged when the pool is made, with the
 * password shown only as asterisks.
 */
package org.mule.extension.redis.api.connection.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

import redis.clients.jedis.JedisPoolConfig;

public class PooledConnectionParams {

    /**
     * The host of the Redis server.
     */
    @Parameter
    @Optional(defaultValue = "localhost")
    @Placement(tab = "Connection", order = 1)
    private String host;

    /**
     * The port where is listening the redis server.
     */
    @Parameter
    @Optional(defaultValue = "6379")
    @Placement(tab = "Connection", order = 2)
    private int port;

    /**
     * The connection timeout, in milliseconds.
     */
    @Parameter
    @Optional(defaultValue = "2000")
    @Placement(tab = "Connection", order = 3)
    private int connectionTimeout;

    /**
     * The password to be used to authenticate clients.
     */
    @Parameter
    @Optional
    @Placement(tab = "Connection", order = 4)
    private String password;

    /**
     * Time-To-Live, in seconds, for data to be expired.
     */
    @Parameter
    @Optional
    @Placement(tab = "Connection", order = 5)
    private Integer entryTTL;

    /**
     * Starts as a default JedisPoolConfig and is passed both to the JedisPool constructor and to
     * the reflective log line in connect().
     */
    @Parameter
    @Optional
    @Placement(tab = "Connection", order = 6)
    private JedisPoolConfig poolConfig = new JedisPoolConfig();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Read twice in connect(): once to authenticate and once to log a mask of the same length, so
     * an eight-character password logs as eight asterisks and a null one as an empty string.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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
