/*
 * Declares one method per Redis command for strings, counters, hashes, lists, sets, sorted sets,
 * expiry, publishing, pattern subscription and transactions. Keys and channels are Strings, while
 * most stored values travel as raw byte arrays, so any text encoding is the caller's job. Every
 * method declares the same four exception types, so callers tell failures apart by type. At least
 * UnableToSendRequestException is unchecked.
 */
package org.mule.extension.redis.internal.service;

import java.util.Map;
import java.util.Set;

import org.mule.extension.redis.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.redis.internal.service.exception.RedisConnectionException;
import org.mule.extension.redis.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.redis.internal.service.exception.UnableToSendRequestException;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Transaction;

/**
 * Adapter connector to Redis to interact with it.
 *
 */
public interface RedisAPIService {

  /**
   * The value is taken as bytes, unlike the String values of the list push methods, so the caller
   * chooses the encoding.
   */
  Long setnx(String key, byte[] value) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  String set(String key, byte[] value) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  /**
   * The timeout is an int count of seconds, so it cannot exceed Integer.MAX_VALUE seconds;
   * expireAt takes a long instead.
   */
  Long expire(String key, final int seconds) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  /**
   * Returns raw bytes with no decoding, matching the byte values accepted by set and setnx.
   */
  byte[] get(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  Boolean exists(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  Long incr(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException, UnableToSendRequestException,
      RedisConnectionException;

  /**
   * The increment is a long, so a negative value can be passed here as well as through decrBy.
   */
  Long incrBy(String key, final long increment) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  Long decr(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException, UnableToSendRequestException,
      RedisConnectionException;

  Long decrBy(String key, final long decrement) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  /**
   * Field and value are bytes here, while hget and hincrBy take String fields, so callers mixing
   * both forms need one agreed encoding for field names.
   */
  Long hsetnx(String key, byte[] field, byte[] value) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  Long hset(String key, byte[] field, byte[] value) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  byte[] hget(String key, String field) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  /**
   * Returns fields and values already as Strings, unlike hget, which returns the value as bytes.
   */
  Map<String, String> hgetAll(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  Long hincrBy(String key, String field, long increment) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  /**
   * Set membership follows equals, which for arrays is identity, so contains or remove with a new
   * array holding the same bytes will not match; compare with Arrays.equals while iterating
   * instead.
   */
  Set<byte[]> hkeys(final String key) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  /**
   * The returned keys carry the same array-identity caveat as hkeys.
   */
  Set<byte[]> keys(final String pattern) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  Long del(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException, UnableToSendRequestException,
      RedisConnectionException;

  byte[] rpop(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException, UnableToSendRequestException,
      RedisConnectionException;

  /**
   * Push methods take the value as a String while the pop methods return bytes, so a value read
   * back must be decoded by the caller.
   */
  Long lpushx(String key, String value) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  Long lpush(String key, String value) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  Long sadd(String key, byte[] member) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  byte[] spop(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException, UnableToSendRequestException,
      RedisConnectionException;

  byte[] srandmember(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  /**
   * The score is a double and the member is bytes, whereas zincrby takes its member as a String.
   */
  Long zadd(String key, final double score, byte[] member) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  byte[] lpop(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException, UnableToSendRequestException,
      RedisConnectionException;

  Long rpushx(final String key, final String value) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  Long rpush(final String key, final String value) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  /**
   * start and end are long positions, whereas the ByScore variants take double score bounds.
   */
  Set<byte[]> zrange(String key, final long start, final long end) throws InvalidRequestDataException,
      UnableToRetrieveResponseException, UnableToSendRequestException, RedisConnectionException;

  Set<byte[]> zrangeByScore(String key, final double min, final double max) throws InvalidRequestDataException,
      UnableToRetrieveResponseException, UnableToSendRequestException, RedisConnectionException;

  Set<byte[]> zrevrange(String key, final long start, final long end) throws InvalidRequestDataException,
      UnableToRetrieveResponseException, UnableToSendRequestException, RedisConnectionException;

  Set<byte[]> zrevrangeByScore(String key, final double min, final double max) throws InvalidRequestDataException,
      UnableToRetrieveResponseException, UnableToSendRequestException, RedisConnectionException;

  /**
   * Returns the resulting score as a Double rather than a Long like the other counters.
   */
  Double zincrby(String key, final double increment, String member) throws InvalidRequestDataException,
      UnableToRetrieveResponseException, UnableToSendRequestException, RedisConnectionException;

  /**
   * unixTime is a long absolute time, in contrast to the relative int seconds of expire.
   */
  Long expireAt(String key, final long unixTime) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  Long persist(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException, UnableToSendRequestException,
      RedisConnectionException;

  Long ttl(String key) throws InvalidRequestDataException, UnableToRetrieveResponseException, UnableToSendRequestException,
      RedisConnectionException;

  Long publish(String channel, String message) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  /**
   * Each element of patterns is one pattern as bytes; the method returns void, so messages reach
   * the caller only through the listener.
   */
  void psubscribe(final BinaryJedisPubSub listener, byte[][] patterns) throws InvalidRequestDataException,
      UnableToRetrieveResponseException, UnableToSendRequestException, RedisConnectionException;

  Boolean hexists(String key, byte[] field) throws InvalidRequestDataException, UnableToRetrieveResponseException,
      UnableToSendRequestException, RedisConnectionException;

  /**
   * The returned Transaction is a Jedis type, so commands queued on it use Jedis methods, not the
   * ones declared here.
   */
  Transaction multi() throws InvalidRequestDataException, UnableToRetrieveResponseException, UnableToSendRequestException,
      RedisConnectionException;

}
