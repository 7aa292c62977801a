/*
 * Exposes Redis commands as connector operations. Each operation asks the shared ServiceFactory
 * for a RedisAPIService bound to the connection it was given, delegates one command, and reshapes
 * the reply. Byte replies are decoded with SafeEncoder, and a null reply becomes a null result.
 * Integer reply codes become either booleans or a null-versus-echoed-value result. No operation
 * keeps state between calls except the factory field.
 */
package org.mule.extension.redis.internal.operation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.redis.internal.connection.RedisConnection;
import org.mule.extension.redis.internal.error.provider.RedisOperationErrorTypeProvider;
import org.mule.extension.redis.internal.service.RedisAPIService;
import org.mule.extension.redis.internal.service.factory.ServiceFactory;
import org.mule.extension.redis.internal.utils.RedisUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

import redis.clients.jedis.util.SafeEncoder;

/**
 * Redis Operations.
 *
 */
public class RedisOperations {

  /**
   * One factory serves every operation, and a service is fetched from it on each call using the
   * connection argument, so no service is cached here between calls.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  /**
   * Generic Operations
   */
  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public String set(@Connection RedisConnection connection,
                    @Example("user:1000") String key,
                    @Content String value,
                    @Summary("Optional key TTL in seconds; the key is auto-deleted after the timeout.") @Optional Integer expire,
                    @Optional boolean ifNotExists) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // An explicit expire wins, and otherwise the connection's entry TTL is used. For example,
    // expire=60 passes 60, while an omitted expire passes connection.getEntryTTL(). The clustered
    // service applies the TTL only when the write succeeded and the TTL is non-null.
    return redisApiService.set(key, value, expire != null ? expire : connection.getEntryTTL(), ifNotExists);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public String get(@Connection RedisConnection connection,
                    @Example("user:1000") String key) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    byte[] bytes = redisApiService.get(key);
    // A missing key comes back as null bytes and is returned as null. Otherwise SafeEncoder
    // decodes the bytes as UTF-8.
    return bytes == null ? null : SafeEncoder.encode(bytes);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public boolean exists(@Connection RedisConnection connection,
                        String key) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    return redisApiService.exists(key);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public long increment(@Connection RedisConnection connection,
                        String key,
                        @Optional(defaultValue = "1") long step) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // A step of 1 uses INCR and any other step uses INCRBY, so step=5 calls incrBy(key, 5). The
    // reply is the value after the increment.
    return step == 1 ? redisApiService.incr(key) : redisApiService.incrBy(key, step);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public long decrement(@Connection RedisConnection connection,
                        String key,
                        @Optional(defaultValue = "1") long step) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // This mirrors increment: step=1 sends DECR and step=3 sends decrBy(key, 3). The result is the
    // new value.
    return step == 1 ? redisApiService.decr(key) : redisApiService.decrBy(key, step);
  }

  /**
   * Hash Operations
   */
  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public String setInHash(@Connection RedisConnection connection,
                          String key,
                          @Content String value,
                          @Optional String field,
                          @Optional boolean ifNotExists) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);

    // The hash reply is compared with 0. A 0 gives null, and anything else echoes the input value.
    // With ifNotExists this goes through HSETNX, where 0 means the field already existed and
    // nothing was written.
    return redisApiService.hset(key, value, field, ifNotExists) == 0 ? null : value;
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public String getFromHash(@Connection RedisConnection connection,
                            String key,
                            final String field) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    byte[] hget = redisApiService.hget(key, field);
    // A missing key or field gives null bytes, which map to a null result.
    return hget == null ? null : SafeEncoder.encode(hget);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public long incrementHash(@Connection RedisConnection connection,
                            String key,
                            final String field,
                            @Optional(defaultValue = "1") long step) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // Unlike increment, there is no step==1 shortcut here. HINCRBY is always sent, and the field's
    // new value is returned.
    return redisApiService.hincrBy(key, field, step);
  }

  /**
   * List Operations
   */
  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public String pushToList(@Connection RedisConnection connection,
                           String key,
                           @Content String value,
                           boolean pushLeft,
                           @Optional boolean ifExists) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // On success the operation returns the pushed value itself, round-tripped through its UTF-8
    // bytes, rather than the list length the command replies with.
    byte[] push = RedisUtils.toUTF8Bytes(value);
    if (pushLeft) {
      // LPUSHX and RPUSHX reply 0 when the key does not exist, and nothing is pushed in that case.
      // A 0 clears push, so the result is null. The plain push branches ignore the reply and
      // always echo the value.
      if (ifExists) {
        if (redisApiService.lpushx(key, value) == 0)
          push = null;
      } else {
        redisApiService.lpush(key, value);
      }
    } else {
      if (ifExists) {
        if (redisApiService.rpushx(key, value) == 0)
          push = null;
      } else {
        redisApiService.rpush(key, value);
      }
    }

    return push == null ? null : SafeEncoder.encode(push);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public String popFromList(@Connection RedisConnection connection,
                            String key,
                            boolean popLeft) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);

    byte[] pop;
    if (popLeft) {
      // A null pop, from an empty or missing list, is returned as null.
      pop = redisApiService.lpop(key);
    } else {
      pop = redisApiService.rpop(key);
    }

    return pop == null ? null : SafeEncoder.encode(pop);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("text/plain")
  public String trimFromList(@Connection RedisConnection connection,
                             String key,
                             long start,
                             long stop) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // The status string from LTRIM is passed back as plain text. The start and stop bounds are
    // inclusive, and negative bounds count from the list end.
    return redisApiService.ltrim(key, start, stop);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public List<String> rangeFromList(@Connection RedisConnection connection,
                                    String key,
                                    long start,
                                    long stop) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // The bounds are inclusive and may be negative, so 0 and -1 return the whole list.
    return redisApiService.lrange(key, start, stop);
  }

  /**
   * Set Operations
   */
  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public String addToSet(@Connection RedisConnection connection,
                         String key,
                         @Content String value,
                         @Optional boolean mustSucceed) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    byte[] valueAsBytes = RedisUtils.toUTF8Bytes(value);
    // SADD replies with the number of members newly added, which is 0 when the value was already
    // present.
    long result = redisApiService.sadd(key, valueAsBytes);
    // Only when mustSucceed is true does a 0 reply turn into null. Otherwise the value is echoed
    // even when it was a duplicate.
    return (mustSucceed && result <= 0) ? null : value;
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public String popFromSet(@Connection RedisConnection connection,
                           String key) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // SPOP removes the member it returns. An empty or missing set yields null.
    byte[] spop = redisApiService.spop(key);
    return spop == null ? null : SafeEncoder.encode(spop);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public String randomMemberFromSet(@Connection RedisConnection connection,
                                    String key) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // SRANDMEMBER returns a member without removing it, and null when the set is empty or missing.
    byte[] srandmember = redisApiService.srandmember(key);
    return srandmember == null ? null : SafeEncoder.encode(srandmember);
  }

  /**
   * Sorted Set Operations
   */
  @Throws(RedisOperationErrorTypeProvider.class)
  @MediaType("*/*")
  public String addToSortedSet(@Connection RedisConnection connection,
                               String key,
                               @Content String value,
                               double score,
                               @Optional boolean mustSucceed) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    byte[] valueAsBytes = RedisUtils.toUTF8Bytes(value);
    // ZADD counts only newly added members. Re-adding an existing member with a new score updates
    // the score but replies 0.
    long result = redisApiService.zadd(key, score, valueAsBytes);
    // With mustSucceed, a reply of 0 from a score update or an unchanged member yields null.
    // Otherwise the value is echoed.
    return (mustSucceed && result <= 0) ? null : value;
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public Set<String> getRangeByIndex(@Connection RedisConnection connection,
                                     String key,
                                     final int start,
                                     final int end,
                                     @Optional(defaultValue = "true") boolean ascendingOrder) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    final Set<byte[]> rangeByIndex;
    if (ascendingOrder) {
      rangeByIndex = redisApiService.zrange(key, start, end);
    } else {
      rangeByIndex = redisApiService.zrevrange(key, start, end);
    }
    // A LinkedHashSet keeps the server's order, ascending or descending, after each member is
    // decoded to a string.
    return rangeByIndex.stream().map(SafeEncoder::encode)
      .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public Set<String> getRangeByScore(@Connection RedisConnection connection,
                                     String key,
                                     final double min,
                                     final double max,
                                     @Optional(defaultValue = "true") boolean ascendingOrder) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    Set<byte[]> rangeByScore;
    if (ascendingOrder) {
      rangeByScore = redisApiService.zrangeByScore(key, min, max);
    } else {
      // The reverse command takes the bounds as max then min, so the arguments are swapped
      // relative to the ascending call.
      rangeByScore = redisApiService.zrevrangeByScore(key, max, min);
    }
    return rangeByScore.stream().map(SafeEncoder::encode)
      .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public Double incrementSortedSet(@Connection RedisConnection connection,
                                   String key,
                                   @Content String value,
                                   final double step) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // The reply is the member's score after adding step. A member that was absent starts from 0.
    return redisApiService.zincrby(key, step, value);
  }

  /**
   * Expire Operations
   */
  @Throws(RedisOperationErrorTypeProvider.class)
  public long getTtl(@Connection RedisConnection connection,
                     final String key) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // Redis replies -1 for a key with no timeout and -2 for a missing key. Otherwise the reply is
    // the remaining seconds.
    return redisApiService.ttl(key);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public boolean persist(@Connection RedisConnection connection,
                         final String key) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // PERSIST replies 1 only when a timeout was removed. A key without a timeout, or a missing
    // key, gives false.
    return redisApiService.persist(key) == 1;
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public long del(@Connection RedisConnection connection,
                  final String key) {
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    // DEL is given a single key here, so the count is 0 or 1.
    return redisApiService.del(key);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public boolean expireAt(@Connection RedisConnection connection,
                          final String key,
                          final long unixTime) {
    RedisAPIService redisAPIService = serviceFactory.getService(connection);
    // The unixTime value is in seconds since the epoch. A reply of 1 means the timeout was set,
    // and 0 means the key does not exist.
    return redisAPIService.expireAt(key, unixTime) == 1;
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public Map<String, String> getAllFromHash(@Connection RedisConnection connection,
                                            final String key) {
    RedisAPIService redisAPIService = serviceFactory.getService(connection);
    return redisAPIService.hgetAll(key);
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public boolean expire(@Connection RedisConnection connection,
                        final String key,
                        final int seconds) {
    RedisAPIService redisAPIService = serviceFactory.getService(connection);
    // A reply of 1 means the timeout was set, so a missing key gives false.
    return redisAPIService.expire(key, seconds) == 1;
  }

  @Throws(RedisOperationErrorTypeProvider.class)
  public boolean publish(@Connection RedisConnection connection,
                         final String channel,
                         final String message) {
    RedisAPIService redisAPIService = serviceFactory.getService(connection);
    // PUBLISH replies with the number of subscribers that received the message. The message still
    // counts as published with zero receivers, but the result is false.
    return redisAPIService.publish(channel, message) >= 1;
  }
}
