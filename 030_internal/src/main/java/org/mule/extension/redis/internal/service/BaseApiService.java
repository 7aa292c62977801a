/*
 * Base for service classes that run Jedis calls through execute, which turns Jedis and argument
 * errors into the connector's own exceptions.
 */
package org.mule.extension.redis.internal.service;

import java.util.function.Supplier;

import org.mule.extension.redis.internal.error.exceptions.InvalidDataException;
import org.mule.extension.redis.internal.error.exceptions.RedisConnectionException;
import org.mule.extension.redis.internal.error.exceptions.UnableToSendRequestException;

import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

public abstract class BaseApiService {

  /**
   * Runs the supplier and maps its failures. Data errors and IllegalArgumentException become
   * InvalidDataException, connection errors become RedisConnectionException, and other Jedis
   * errors become UnableToSendRequestException. Any other exception passes through unchanged.
   */
  protected <T> T execute(Supplier<T> operation) {
    try {
      return operation.get();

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
