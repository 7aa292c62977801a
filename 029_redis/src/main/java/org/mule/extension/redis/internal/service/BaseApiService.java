/*
 * Runs Redis client calls through one shared wrapper so that subclasses get the extension's own
 * exception types instead of Jedis exceptions, with each original kept as the cause.
 */
package org.mule.extension.redis.internal.service;

import java.util.function.Supplier;

import org.mule.extension.redis.internal.exception.InvalidDataException;
import org.mule.extension.redis.internal.exception.RedisConnectionException;
import org.mule.extension.redis.internal.exception.UnableToSendRequestException;

import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

public abstract class BaseApiService {

  /**
   * Returns the supplier's result unchanged; unchecked exceptions other than the four caught types
   * pass through as they are.
   */
  protected <T> T execute(Supplier<T> function) {
    try {
      return function.get();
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
}
