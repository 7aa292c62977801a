/*
 * Declares the Redis command set used by the connector, with methods mostly named after the Redis
 * command they issue. Every method may throw the same four checked exceptions, for bad data,
 * connection failure, send failure and response failure. PooledApiService implements it by running
 * each method as one or more commands on its connection. All keys are Strings, while values are
 * mixed: some are byte arrays and some are Strings that the implementation encodes. Single-value
 * reads return raw bytes.
 */
package org.mule.extension.redis.internal.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.extension.redis.internal.error.exceptions.InvalidDataException;
import org.mule.extension.redis.internal.error.exceptions.RedisConnectionException;
import org.mule.extension.redis.internal.error.exceptions.UnableToRetrieveResponseException;
import org.mule.extension.redis.internal.error.exceptions.UnableToSendRequestException;

public interface RedisAPIService {

  /**
   * Returns the SETNX reply; PooledApiService's byte set treats 1 as a successful write.
   */
  long setnx(String key, byte[] value) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * Returns "OK" after a write, or null when ifNotExists found the key present. PooledApiService
   * stores a null value as empty and applies a non-null entryTTL, in seconds, only after a
   * successful write.
   */
  String set(String key, String value, Integer entryTTL, boolean ifNotExists)
      throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * Same flow as the String variant, but the returned bytes are those of the status string, not
   * the stored value.
   */
  byte[] set(String key, byte[] value, Integer entryTTL, boolean ifNotExists)
        throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * seconds is relative to now; the reply is the EXPIRE result.
   */
  long expire(String key, final int seconds) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  byte[] get(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  boolean exists(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long incr(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long incrBy(String key, final long integer) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long decr(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long decrBy(String key, final long integer) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long hsetnx(String key, byte[] field, byte[] value) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * value comes before field here, the reverse of hget's key-then-field order, so callers must
   * keep this order. Returns the HSET or HSETNX reply.
   */
  long hset(String key, String value, String field, boolean ifNotExists) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  byte[] hget(String key, String field) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * The only read that returns decoded Strings rather than byte arrays.
   */
  Map<String,String> hgetAll(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long hincrBy(String key, String field, long value) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  Set<byte[]> hkeys(final String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * Despite the parameter name, the argument is used as the KEYS pattern.
   */
  Set<byte[]> keys(final String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * Varargs: all keys go in one DEL.
   */
  long del(String...keys) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  byte[] rpop(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * The x variants push only when the list already exists; the plain variants create the list if
   * needed.
   */
  long lpushx(String key, String string) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long lpush(String key, String string) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long sadd(String key, byte[] string) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  byte[] spop(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  byte[] srandmember(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long zadd(String key, final double score, byte[] member) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  byte[] lpop(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long rpushx(final String key, final String string) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long rpush(final String key, final String string) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * Ranges come back as insertion-ordered sets built from Jedis's lists; a null list gives null.
   */
  Set<byte[]> zrange(String key, final long start, final long end) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  Set<byte[]> zrangeByScore(String key, final double min, final double max) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  Set<byte[]> zrevrange(String key, final long start, final long end) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * Takes max before min.
   */
  Set<byte[]> zrevrangeByScore(String key, final double max, final double min) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  double zincrby(String key, final double score, String member) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * unixTime is absolute, in seconds since the epoch.
   */
  long expireAt(String key, final long unixTime) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long persist(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long ttl(String key) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  long publish(String channel, String message) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  boolean hexists(String key, byte[] field) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * Returns the LTRIM status reply.
   */
  String ltrim(String key, long start, long stop) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * Elements come back decoded to Strings, in list order.
   */
  List<String> lrange(String key, long start, long stop) throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException;

}
