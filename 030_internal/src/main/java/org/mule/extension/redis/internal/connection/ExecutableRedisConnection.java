package org.mule.extension.redis.internal.connection;

import java.net.SocketTimeoutException;
import java.util.function.Function;

import org.mule.extension.redis.internal.error.exceptions.InvalidDataException;
import org.mule.extension.redis.internal.error.exceptions.RedisConnectionException;
import org.mule.extension.redis.internal.error.exceptions.UnableToRetrieveResponseException;
import org.mule.extension.redis.internal.error.exceptions.UnableToSendRequestException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.ObjectSerializer;

import redis.clients.jedis.exceptions.JedisAccessControlException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * A connection that runs commands on a Jedis client of type T and turns Jedis failures into the
 * connector's exceptions.
 */
public abstract class ExecutableRedisConnection<T> extends RedisConnection {

  protected ExecutableRedisConnection(Integer entryTTL) {
    super(entryTTL);
  }

  protected ExecutableRedisConnection(String name, Integer entryTTL, ObjectSerializer objectSerializer,
                                      SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
    super(name, entryTTL, objectSerializer, schedulerService, schedulerConfig);
  }

  protected ExecutableRedisConnection(Integer entryTTL, ObjectSerializer objectSerializer, Scheduler scheduler) {
    super(entryTTL, objectSerializer, scheduler);
  }

  /**
   * Applies the command to a client, releasing the client afterwards where it was borrowed.
   */
  protected abstract <R> R runOnClient(Function<T, R> command);

  /**
   * Runs the command; its reply may be null. The catch order matters: the specific Jedis
   * exceptions extend JedisException. A refused login is a connection failure, not bad data.
   */
  public <R> R execute(Function<T, R> command) {
    try {
      return runOnClient(command);
    } catch (JedisAccessControlException e) {
      throw new RedisConnectionException("Authentication to redis failed: " + e.getMessage(), e);
    } catch (JedisDataException e) {
      throw new InvalidDataException("Invalid data sending to redis: " + e.getMessage(), e);
    } catch (JedisConnectionException e) {
      throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
    } catch (JedisException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new InvalidDataException("Invalid data sent to Redis: " + e.getMessage(), e);
    }
  }

  /**
   * Runs a command whose reply is awaited: when the reply does not come in time (the socket read
   * times out after the command was sent) it fails with UnableToRetrieveResponseException rather
   * than as a connection failure. A nil reply (e.g. popping an empty list) is returned as null.
   */
  public <R> R executeExpectingResponse(Function<T, R> command) {
    try {
      return execute(command);
    } catch (RedisConnectionException e) {
      if (e.getCause() != null && e.getCause().getCause() instanceof SocketTimeoutException) {
        throw new UnableToRetrieveResponseException("No response received from redis: " + e.getCause().getMessage());
      }
      throw e;
    }
  }
}
