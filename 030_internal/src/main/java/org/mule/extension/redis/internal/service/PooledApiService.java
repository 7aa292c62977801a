/*
 * Implements RedisAPIService by wrapping each Redis command in a lambda over a Jedis client and
 * passing it to the injected ExecutableRedisConnection, which runs it and returns the result.
 * String keys are converted to bytes with SafeEncoder before most binary Jedis calls. A few String
 * values are converted with RedisUtils.toUTF8Bytes instead. The two set variants do more than
 * issue one command: they choose between SETNX and SET, then send a separate EXPIRE only when a
 * write happened. setIfAbsent and the byte set can return null and go through connection.execute,
 * as get, hget and srandmember do. The others use executeExpectingResponse.
 */
package org.mule.extension.redis.internal.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mule.extension.redis.internal.connection.ExecutableRedisConnection;
import org.mule.extension.redis.internal.error.exceptions.InvalidDataException;
import org.mule.extension.redis.internal.error.exceptions.RedisConnectionException;
import org.mule.extension.redis.internal.error.exceptions.UnableToRetrieveResponseException;
import org.mule.extension.redis.internal.error.exceptions.UnableToSendRequestException;
import org.mule.extension.redis.internal.utils.RedisUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.SafeEncoder;

public class PooledApiService implements RedisAPIService {

  /**
   * The only state this class keeps: every method builds a lambda and passes it here, so how a
   * Jedis client is obtained and released is left to this object.
   */
  private ExecutableRedisConnection<Jedis> connection;

  public PooledApiService(ExecutableRedisConnection<Jedis> connection)
  {
    this.connection = connection;
  }

  @Override
  public long setnx(String key, byte[] value) {
    // The key is encoded to bytes and the value is sent unchanged; the returned long is the SETNX
    // reply, which the byte set below compares with 1.
    return connection.executeExpectingResponse(jedis -> jedis.setnx(SafeEncoder.encode(key), value));
  }

  @Override
  public String set(String key, String value, Integer entryTTL, boolean ifNotExists) {
    // A null value is stored as the empty string rather than passed to Jedis.
    String usedValue = Optional.ofNullable(value).orElse("");
    // With ifNotExists the result is "OK" or null; otherwise it is whatever SET replies.
    String result = ifNotExists ? setIfAbsent(key, usedValue) : setOverwrite(key, usedValue);
    // The TTL is sent only after a write. For example, ifNotExists=true on an existing key gives
    // setnx 0, so result is null, no EXPIRE is sent and null is returned. The TTL goes as a second
    // command through expire, not inside the SET.
    if (result != null) {
      Optional.ofNullable(entryTTL).ifPresent(ttl -> expire(key, ttl));
    }
    return result;
  }

  private String setIfAbsent(String key, String usedValue) {
    // SETNX replies with a Long 1 or 0, and a null reply is treated as 0. Only 1 maps to "OK", so
    // callers see the same success marker as after a plain SET.
    Function<Jedis, String> setStrategy = jedisCommands -> {
      return Optional.ofNullable(jedisCommands.setnx(key, usedValue)).map(Long::intValue).orElse(0).equals(1) ? "OK" : null;
    };
    // Uses execute, the same call the byte set uses for its possibly-null result.
    return connection.execute(setStrategy);
  }

  private String setOverwrite(String key, String usedValue) {
    // Always overwrites; the reply string goes back to set, which checks it for null before
    // applying the TTL.
    return connection.executeExpectingResponse(jedisCommands -> jedisCommands.set(key, usedValue));
  }

  @Override
  public byte[] set(String key, byte[] value, Integer entryTTL, boolean ifNotExists)
      throws InvalidDataException, RedisConnectionException, UnableToSendRequestException, UnableToRetrieveResponseException {
    // The whole body runs inside one connection.execute, but the setnx and expire calls made
    // within it go back through connection as separate executions rather than using the jedis
    // passed in.
    return connection.execute(jedis -> {
      String result;
      if (ifNotExists) {
        // Reuses this class's setnx; a reply of 1 means the key was created.
        result = setnx(key, value) == 1 ? "OK" : null;
      } else {
        // Binary SET with the encoded key and the raw value.
        result = jedis.set(SafeEncoder.encode(key), value);
      }
      if (result != null) {
        Optional.ofNullable(entryTTL).ifPresent(ttl -> expire(key, ttl));
        // The status string is turned into bytes, so the byte[] result holds "OK" (or the SET
        // reply), not the stored value; null means nothing was written.
        return result.getBytes();
      }
      return null;
    });
  }

  @Override
  public long expire(String key, final int seconds) {
    return connection.executeExpectingResponse(jedis -> jedis.expire(SafeEncoder.encode(key), seconds));
  }

  @Override
  public byte[] get(String key) {
    // Returns the raw bytes stored under the key, with no decoding.
    return connection.execute(jedis -> jedis.get(SafeEncoder.encode(key)));
  }

  @Override
  public boolean exists(String key) {
    return connection.executeExpectingResponse(jedis -> jedis.exists(SafeEncoder.encode(key)));
  }

  @Override
  public long incr(String key) {
    return connection.executeExpectingResponse(jedis -> jedis.incr(SafeEncoder.encode(key)));
  }

  @Override
  public long incrBy(String key, final long integer) {
    return connection.executeExpectingResponse(jedis -> jedis.incrBy(SafeEncoder.encode(key), integer));
  }

  @Override
  public long decr(String key) {
    return connection.executeExpectingResponse(jedis -> jedis.decr(SafeEncoder.encode(key)));
  }

  @Override
  public long decrBy(String key, final long integer) {
    return connection.executeExpectingResponse(jedis -> jedis.decrBy(SafeEncoder.encode(key), integer));
  }

  @Override
  public long hsetnx(String key, byte[] field, byte[] value) {
    return connection.executeExpectingResponse(jedis -> jedis.hsetnx(SafeEncoder.encode(key), field, value));
  }

  @Override
  public long hset(String key, String value, String field, boolean ifNotExists) {
    // Note the parameter order: value comes before field. The field is encoded with SafeEncoder,
    // while the value goes through RedisUtils.toUTF8Bytes.
    return connection.executeExpectingResponse(jedis -> {
      byte[] fieldAsBytes = SafeEncoder.encode(field);
      byte[] valueAsBytes = RedisUtils.toUTF8Bytes(value);
      long response;
      // Both branches send the same byte arrays and differ only in the command; HSETNX leaves an
      // existing field untouched.
      if (ifNotExists) {
        response = jedis.hsetnx(SafeEncoder.encode(key), fieldAsBytes, valueAsBytes);
      } else {
        response = jedis.hset(SafeEncoder.encode(key), fieldAsBytes, valueAsBytes);
      }
      return response;
    });
  }

  @Override
  public byte[] hget(String key, String field) {
    return connection.execute(jedis -> jedis.hget(SafeEncoder.encode(key), SafeEncoder.encode(field)));
  }

  @Override
  public Map<String,String> hgetAll(String key) {
    // Unlike most methods here, passes the String key, so Jedis returns a String map directly and
    // no byte decoding is needed.
    return connection.executeExpectingResponse(jedis -> jedis.hgetAll(key));
  }

  @Override
  public long hincrBy(String key, String field, long value) {
    return connection.executeExpectingResponse(jedis -> jedis.hincrBy(SafeEncoder.encode(key), SafeEncoder.encode(field), value));
  }

  @Override
  public Set<byte[]> hkeys(final String key) {
    return connection.executeExpectingResponse(jedis -> jedis.hkeys(SafeEncoder.encode(key)));
  }

  @Override
  public Set<byte[]> keys(final String key) {
    return connection.executeExpectingResponse(jedis -> jedis.keys(SafeEncoder.encode(key)));
  }

  @Override
  public long del(String... keys) {
    // The String keys go straight to the String overload in one call; the reply is the number of
    // keys removed.
    return connection.executeExpectingResponse(jedis -> jedis.del(keys));
  }

  @Override
  public byte[] rpop(String key) {
    return connection.executeExpectingResponse(jedis -> jedis.rpop(SafeEncoder.encode(key)));
  }

  @Override
  public long lpushx(String key, String string) {
    // The single value is wrapped in a one-element byte[][] for the varargs overload; rpushx below
    // passes it as a vararg directly, with the same effect.
    return connection.executeExpectingResponse(jedis -> jedis.lpushx(SafeEncoder.encode(key), new byte[][] {RedisUtils.toUTF8Bytes(string)}));
  }

  @Override
  public long lpush(String key, String string) {
    return connection.executeExpectingResponse(jedis -> jedis.lpush(SafeEncoder.encode(key), new byte[][] {RedisUtils.toUTF8Bytes(string)}));
  }

  @Override
  public long sadd(String key, byte[] string) {
    return connection.executeExpectingResponse(jedis -> jedis.sadd(SafeEncoder.encode(key), string));
  }

  @Override
  public byte[] spop(String key) {
    return connection.executeExpectingResponse(jedis -> jedis.spop(SafeEncoder.encode(key)));
  }

  @Override
  public byte[] srandmember(String key) {
    return connection.execute(jedis -> jedis.srandmember(SafeEncoder.encode(key)));
  }

  @Override
  public long zadd(String key, final double score, byte[] member) {
    return connection.executeExpectingResponse(jedis -> jedis.zadd(SafeEncoder.encode(key), score, member));
  }

  @Override
  public byte[] lpop(String key) {
    return connection.executeExpectingResponse(jedis -> jedis.lpop(SafeEncoder.encode(key)));
  }

  @Override
  public long rpushx(final String key, final String string) {
    return connection.executeExpectingResponse(jedis -> jedis.rpushx(SafeEncoder.encode(key), RedisUtils.toUTF8Bytes(string)));
  }

  @Override
  public long rpush(final String key, final String string) {
    return connection.executeExpectingResponse(jedis -> jedis.rpush(SafeEncoder.encode(key),  RedisUtils.toUTF8Bytes(string)));
  }

  @Override
  public Set<byte[]> zrange(String key, final long start, final long end) {
    // ZRANGE yields an ordered List; copying it into a LinkedHashSet keeps that order to fit the
    // Set return type. Because byte[] compares by identity, members with equal content are not
    // merged. A null list gives null.
    return connection.executeExpectingResponse(jedis -> {
      List<byte[]> resultList = jedis.zrange(SafeEncoder.encode(key), start, end);
      if (resultList != null) {
        return new LinkedHashSet<>(resultList);
      }
      return null;
    });
  }

  @Override
  public Set<byte[]> zrangeByScore(String key, final double min, final double max) {
    // Same List-to-LinkedHashSet conversion as zrange, selected by score from min to max.
    return connection.executeExpectingResponse(jedis -> {
      List<byte[]> resultList = jedis.zrangeByScore(SafeEncoder.encode(key), min, max);
      if (resultList != null) {
        return new LinkedHashSet<>(resultList);
      }
      return null;
    });
  }

  @Override
  public Set<byte[]> zrevrange(String key, final long start, final long end) {
    // Highest score first; start and end count ranks from the top.
    return connection.executeExpectingResponse(jedis -> {
      List<byte[]> resultList = jedis.zrevrange(SafeEncoder.encode(key), start, end);
      if (resultList != null) {
        return new LinkedHashSet<>(resultList);
      }
      return null;
    });
  }

  @Override
  public Set<byte[]> zrevrangeByScore(String key, final double max, final double min) {
    // Arguments go max then min, the order ZREVRANGEBYSCORE expects.
    return connection.executeExpectingResponse(jedis -> {
      List<byte[]> resultList = jedis.zrevrangeByScore(SafeEncoder.encode(key), max, min);
      if (resultList != null) {
        return new LinkedHashSet<>(resultList);
      }
      return null;
    });
  }

  @Override
  public double zincrby(String key, final double score, String member) {
    // The member arrives as a String and is converted with RedisUtils.toUTF8Bytes; the reply is
    // the member's new score.
    return connection.executeExpectingResponse(jedis -> jedis.zincrby(SafeEncoder.encode(key), score, RedisUtils.toUTF8Bytes(member)));
  }

  @Override
  public long expireAt(String key, final long unixTime) {
    // unixTime is an absolute timestamp in seconds, unlike expire's relative seconds.
    return connection.executeExpectingResponse(jedis -> jedis.expireAt(SafeEncoder.encode(key), unixTime));
  }

  @Override
  public long persist(String key) {
    return connection.executeExpectingResponse(jedis -> jedis.persist(SafeEncoder.encode(key)));
  }

  @Override
  public long ttl(String key) {
    return connection.executeExpectingResponse(jedis -> jedis.ttl(SafeEncoder.encode(key)));
  }

  @Override
  public long publish(String channel, String message) {
    // Uses Jedis's String overload for channel and message; the reply is the number of clients
    // that received the message.
    return connection.executeExpectingResponse(jedis -> jedis.publish(channel, message));
  }

  @Override
  public boolean hexists(String key, byte[] field) {
    return connection.executeExpectingResponse(jedis -> jedis.hexists(SafeEncoder.encode(key), field));
  }

  @Override
  public String ltrim(String key, long start, long stop) throws InvalidDataException, RedisConnectionException,
      UnableToSendRequestException, UnableToRetrieveResponseException {
    // Returns the LTRIM status reply.
    return connection.executeExpectingResponse(jedis -> jedis.ltrim(SafeEncoder.encode(key),start, stop));
  }

  @Override
  public List<String> lrange(String key, long start, long stop) throws InvalidDataException, RedisConnectionException,
      UnableToSendRequestException, UnableToRetrieveResponseException {
    // LRANGE yields byte arrays; each one is decoded back to a String with SafeEncoder, keeping
    // list order.
    return connection.executeExpectingResponse(jedis -> jedis.lrange(SafeEncoder.encode(key),start, stop)).stream().map(SafeEncoder::encode).collect(
        Collectors.toList());
  }

}
