/*
 * Connection backed by one JedisCluster client: close() shuts the client down, and isValid()
 * reports usable only while a client is set, which RedisConnection.validate() turns into an
 * exception when false.
 */
package org.mule.extension.redis.internal.connection;

import java.io.IOException;

import org.mule.extension.redis.internal.service.exception.UnableToCloseConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;

public class JedisClusteredConnection extends RedisConnection {

    private static final Logger logger = LoggerFactory.getLogger(JedisClusteredConnection.class);

    private JedisCluster jedisCluster;

    public void setJedisCluster(JedisCluster jedisCluster) {
        this.jedisCluster = jedisCluster;
    }

    public JedisCluster getJedisCluster() {
        return jedisCluster;
    }

    /**
     * This constructor leaves entryTTL null through the no-argument super constructor.
     */
    public JedisClusteredConnection(JedisCluster jedisCluster) {
        this.jedisCluster = jedisCluster;
    }

    public JedisClusteredConnection(JedisCluster jedisCluster, Integer entryTTL) {
        super(entryTTL);
        this.jedisCluster = jedisCluster;
    }

    @Override
    public void close() {
        try {
            if (this.jedisCluster != null) {
                this.jedisCluster.close();
            }
        } catch (IOException e) {
            logger.error("Unable to end connection.", e);
            // A failed close is logged and then rethrown unchecked, so callers of disconnect()
            // also see the failure.
            throw new UnableToCloseConnection("Unable to end connection.", e);
        }
    }

    @Override
    public boolean isValid() {
        return this.jedisCluster != null;
    }
}
