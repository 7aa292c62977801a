package org.mule.extension.redis.internal.connection;

/**
 * This class (which is what we would call the "Connection") is meant to be the gateway to interact with Pool connections
 * to Redis server(s) and operates accordingly.
 * <p>
 * As can be seen, operations should not be placed in this class, but rather in {@link RedisOperations}
 */

public abstract class RedisConnection {

    /** Time to live for entries sent to the server. */
    private Integer entryTTL; //In seconds

    /**
     * Seconds; null when the provider was given no entryTTL.
     */
    public Integer getEntryTTL() {
        return entryTTL;
    }

    public void setEntryTTL(Integer entryTTL) {
        this.entryTTL = entryTTL;
    }

    public RedisConnection() {
    }

    public RedisConnection(Integer entryTTL) {
        this.entryTTL = entryTTL;
    }

    /**
     * Invoked from both providers' disconnect(conn).
     */
    public abstract void close();

    /**
     * Both providers' validate(conn) turn true into success and false into a failure result.
     */
    public abstract boolean isValid();
}
