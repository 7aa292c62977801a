package org.mule.extension.redis.internal.connection;

import org.mule.connectors.commons.template.connection.ConnectorConnection;
import org.mule.extension.redis.internal.error.exceptions.RedisConnectionException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.ObjectSerializer;

/**
 * This class (which is what we would call the "Connection") is meant to be the gateway to interact with Pool connections
 * to Redis server(s) and operates accordingly.
 * <p>
 * As can be seen, operations should not be placed in this class, but rather in {@link RedisOperations}
 */

public abstract class RedisConnection implements ConnectorConnection {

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

    private String name;
    private ObjectSerializer objectSerializer;
    private SchedulerService schedulerService;
    private SchedulerConfig schedulerConfig;
    private Scheduler scheduler;

    public RedisConnection(String name, ObjectSerializer objectSerializer, SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
        this(name, null, objectSerializer, schedulerService, schedulerConfig);
    }

    /**
     * The scheduler is made from the service when start() is called.
     */
    public RedisConnection(String name, Integer entryTTL, ObjectSerializer objectSerializer, SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
        this.name = name;
        this.entryTTL = entryTTL;
        this.objectSerializer = objectSerializer;
        this.schedulerService = schedulerService;
        this.schedulerConfig = schedulerConfig;
    }

    public RedisConnection(Integer entryTTL, ObjectSerializer objectSerializer, Scheduler scheduler) {
        this.entryTTL = entryTTL;
        this.objectSerializer = objectSerializer;
        this.scheduler = scheduler;
    }

    public void start() {
        if (scheduler == null && schedulerService != null) {
            scheduler = schedulerService.customScheduler(schedulerConfig.withName(name));
        }
    }

    /**
     * Invoked from both providers' disconnect(conn). Stops the connection's scheduler; subclasses
     * release their client after calling this.
     */
    public void close() {
        if (scheduler != null) {
            scheduler.stop();
            scheduler = null;
        }
    }

    @Override
    public void disconnect() {
        close();
    }

    /**
     * Throws when the connection cannot be used; subclasses add a round trip to the server.
     */
    @Override
    public void validate() {
        if (!isValid()) {
            throw new RedisConnectionException("Connection is no longer valid", null);
        }
    }

    /**
     * Both providers' validate(conn) turn true into success and false into a failure result.
     */
    public abstract boolean isValid();
}
