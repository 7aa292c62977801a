/*
 * Runs the Redis service's commands against a cluster. Each method hands one JedisCluster call, as
 * a lambda, to the shared connection wrapper through execute or executeExpectingResponse. Keys are
 * mostly turned into bytes with SafeEncoder, and string values with RedisUtils.toUTF8Bytes, so the
 * binary command overloads are used. Replies are cast to the primitive the interface expects. The
 * two set methods send EXPIRE as a separate command after a successful write, so the write and its
 * TTL are not a single atomic step.
 */
package org.mule.extension.redis.internal.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.redis.internal.connection.ExecutableRedisConnection;
import org.mule.extension.redis.internal.utils.RedisUtils;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.util.SafeEncoder;

/**
 * Implements the Redis API against a cluster of Redis instances.
 */
public class ClusteredApiService implements RedisAPIService {

  /**
   * Every command goes through this wrapper. The class keeps no other state.
   */
  private final ExecutableRedisConnection<JedisCluster> connection;

  public ClusteredApiService(ExecutableRedisConnection<JedisCluster> connection) {
    this.connection = connection;
  }

  @Override
  public long setnx(String key, byte[] value) {
    // The cast unboxes the wrapper's reply into the long that SETNX returns. That reply is 1 when
    // the key was written and 0 when it already existed.
    return (long) connection.executeExpectingResponse((cluster) -> cluster.setnx(SafeEncoder.encode(key), value));
  }

  @Override
  public String set(String key, String value, Integer entryTTL, boolean ifNotExists) {
    // A null value is stored as the empty string, so SET never receives null.
    final String usedValue = Optional.ofNullable(value).orElse("");
    final String result;
    if (ifNotExists) {
      // SETNX's integer reply is mapped to "OK" or null, so both branches share the same contract:
      // "OK" on success and null otherwise.
      final int setnxResult = (int) connection.executeExpectingResponse(jedisCommands -> Optional.of(jedisCommands.setnx(key, usedValue))
          .map(Long::intValue).orElse(0));
      result = setnxResult == 1 ? "OK" : null;
    } else {
      result = connection.executeExpectingResponse(jedisCommands -> jedisCommands.set(key, usedValue));
    }
    // The TTL goes out as a second command only after a successful write and only when it is
    // non-null. With ifNotExists, an existing key keeps its current TTL untouched.
    if (result != null) {
      // if it succeeds, it will always return OK.
      Optional.ofNullable(entryTTL).ifPresent(ttl -> expire(key, ttl));
    }
    return result;
  }

  @Override
  public byte[] set(String key, byte[] value, Integer entryTTL, boolean ifNotExists) {
    final String result;
    if (ifNotExists) {
      result = setnx(key, value) == 1 ? "OK" : null;
    } else {
      result = connection.executeExpectingResponse(cluster -> cluster.set(SafeEncoder.encode(key), value));
    }
    if (result != null) {
      // if it succeeds, it will always return OK.
      Optional.ofNullable(entryTTL).ifPresent(ttl -> expire(key, ttl));
      // On success the caller gets the bytes of the "OK" status, and on failure it gets null.
      return result.getBytes();
    }
    return null;
  }

  @Override
  public long expire(String key, int seconds) {
    return (long) connection.executeExpectingResponse((cluster -> cluster.expire(SafeEncoder.encode(key), seconds)));
  }

  @Override
  public byte[] get(String key) {
    // A missing key yields null bytes. Note that get, hget and srandmember go through execute
    // rather than executeExpectingResponse.
    return connection.execute((cluster -> cluster.get(SafeEncoder.encode(key))));
  }

  @Override
  public boolean exists(String key) {
    return (boolean) connection.executeExpectingResponse(cluster -> cluster.exists(SafeEncoder.encode(key)));
  }

  @Override
  public long incr(String key) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.incr(SafeEncoder.encode(key)));
  }

  @Override
  public long incrBy(String key, long integer) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.incrBy(SafeEncoder.encode(key), integer));
  }

  @Override
  public long decr(String key) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.decr(SafeEncoder.encode(key)));
  }

  @Override
  public long decrBy(String key, long integer) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.decrBy(SafeEncoder.encode(key), integer));
  }

  @Override
  public long hsetnx(String key, byte[] field, byte[] value) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.hsetnx(SafeEncoder.encode(key), field, value));
  }

  @Override
  public long hset(String key, String value, String field, boolean ifNotExists) {
    // Field and value are encoded inside the lambda. The raw HSET or HSETNX count of newly created
    // fields is returned, and a 0 is what the hash operation turns into null.
    return (long) connection.executeExpectingResponse(cluster -> {
      byte[] fieldAsBytes = SafeEncoder.encode(field);
      byte[] valueAsBytes = RedisUtils.toUTF8Bytes(value);
      long response;
      if (ifNotExists) {
        response = cluster.hsetnx(SafeEncoder.encode(key), fieldAsBytes, valueAsBytes);
      } else {
        response = cluster.hset(SafeEncoder.encode(key), fieldAsBytes, valueAsBytes);
      }
      return response;
    });
  }

  @Override
  public byte[] hget(String key, String field) {
    return connection.execute((cluster -> cluster.hget(SafeEncoder.encode(key), SafeEncoder.encode(field))));
  }

  @Override
  public Map<String, String> hgetAll(String key) {
    // This is the String-key overload, so the reply is already a map of strings and nothing needs
    // decoding.
    return connection.executeExpectingResponse(cluster -> cluster.hgetAll(key));
  }

  @Override
  public long hincrBy(String key, String field, long value) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.hincrBy(SafeEncoder.encode(key), SafeEncoder.encode(field), value));
  }

  @Override
  public Set<byte[]> hkeys(String key) {
    return connection.executeExpectingResponse(cluster -> cluster.hkeys(SafeEncoder.encode(key)));
  }

  @Override
  public Set<byte[]> keys(String key) {
    return connection.executeExpectingResponse(cluster -> cluster.keys(SafeEncoder.encode(key)));
  }

  @Override
  public long del(String... keys) {
    // The keys are passed as strings, and the reply counts how many of them existed and were
    // removed.
    return (long) connection.executeExpectingResponse(cluster -> cluster.del(keys));
  }


  @Override
  public byte[] rpop(String key) {
    return connection.executeExpectingResponse(cluster -> cluster.rpop(SafeEncoder.encode(key)));
  }

  @Override
  public long lpushx(String key, String string) {
    // The push commands take varargs of byte arrays, so the single value is wrapped in a
    // one-element byte[][]. The same applies to lpush, rpushx, rpush and sadd.
    return (long) connection.executeExpectingResponse(cluster -> cluster.lpushx(SafeEncoder.encode(key), new byte[][] {RedisUtils.toUTF8Bytes(string)}));
  }

  @Override
  public long lpush(String key, String string) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.lpush(SafeEncoder.encode(key), new byte[][] {RedisUtils.toUTF8Bytes(string)}));
  }

  @Override
  public long sadd(String key, byte[] string) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.sadd(SafeEncoder.encode(key), new byte[][] {string}));
  }

  @Override
  public byte[] spop(String key) {
    return connection.executeExpectingResponse(cluster -> cluster.spop(SafeEncoder.encode(key)));
  }

  @Override
  public byte[] srandmember(String key) {
    return connection.execute(cluster -> cluster.srandmember(SafeEncoder.encode(key)));
  }

  @Override
  public long zadd(String key, double score, byte[] member) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.zadd(SafeEncoder.encode(key), score, member));
  }

  @Override
  public byte[] lpop(String key) {
    return connection.executeExpectingResponse(cluster -> cluster.lpop(SafeEncoder.encode(key)));
  }

  @Override
  public long rpushx(String key, String string) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.rpushx(SafeEncoder.encode(key), new byte[][] {RedisUtils.toUTF8Bytes(string)}));
  }

  @Override
  public long rpush(String key, String string) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.rpush(SafeEncoder.encode(key), new byte[][] {RedisUtils.toUTF8Bytes(string)}));
  }

  @Override
  public Set<byte[]> zrange(String key, long start, long end) {
    // The cluster client returns a List, which is wrapped in a LinkedHashSet to fit the interface
    // while keeping rank order. A null list passes through as null. Because byte arrays compare by
    // identity, no members are merged by the set.
    return (Set<byte[]>) connection.executeExpectingResponse(cluster -> {
      List<byte[]> resultList = cluster.zrange(SafeEncoder.encode(key), start, end);
      if (resultList != null) {
        return new LinkedHashSet<>(resultList);
      }
      return null;
    });
  }

  @Override
  public Set<byte[]> zrangeByScore(String key, double min, double max) {
    return (Set<byte[]>) connection.executeExpectingResponse(cluster -> {
      List<byte[]> resultList = cluster.zrangeByScore(SafeEncoder.encode(key), min, max);
      if (resultList != null) {
        return new LinkedHashSet<>(resultList);
      }
      return null;
    });
  }

  @Override
  public Set<byte[]> zrevrange(String key, long start, long end) {
    return (Set<byte[]>) connection.executeExpectingResponse(cluster -> {
      List<byte[]> resultList = cluster.zrevrange(SafeEncoder.encode(key), start, end);
      if (resultList != null) {
        return new LinkedHashSet<>(resultList);
      }
      return null;
    });
  }

  @Override
  public Set<byte[]> zrevrangeByScore(String key, double max, double min) {
    return (Set<byte[]>) connection.executeExpectingResponse(cluster -> {
      // Max comes before min, matching ZREVRANGEBYSCORE. The list is wrapped in the same
      // order-keeping way as zrange.
      List<byte[]> resultList = cluster.zrevrangeByScore(SafeEncoder.encode(key), max, min);
      if (resultList != null) {
        return new LinkedHashSet<>(resultList);
      }
      return null;
    });
  }

  @Override
  public double zincrby(String key, double score, String member) {
    // The member is encoded as UTF-8, and the reply, the member's new score, is unboxed to double.
    return (double) connection.executeExpectingResponse(cluster -> cluster.zincrby(SafeEncoder.encode(key), score, RedisUtils.toUTF8Bytes(member)));
  }

  @Override
  public long expireAt(String key, long unixTime) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.expireAt(SafeEncoder.encode(key), unixTime));
  }

  @Override
  public long persist(String key) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.persist(SafeEncoder.encode(key)));
  }

  @Override
  public long ttl(String key) {
    return (long) connection.executeExpectingResponse(cluster -> cluster.ttl(SafeEncoder.encode(key)));
  }

  @Override
  public long publish(String channel, String message) {
    // The String overload is used for both channel and message. The reply is the number of
    // subscribers that received the message.
    return (long) connection.executeExpectingResponse(cluster -> cluster.publish(channel, message));
  }

  @Override
  public boolean hexists(String key, byte[] field) {
    // The field is already bytes, and only the key needs encoding.
    return (boolean) connection.executeExpectingResponse((cluster) -> cluster.hexists(SafeEncoder.encode(key), field));
  }


  @Override
  public String ltrim(String key, long start, long stop) {
    return connection.executeExpectingResponse(cluster -> cluster.ltrim(SafeEncoder.encode(key), start, stop));
  }

  @Override
  public List<String> lrange(String key, long start, long stop) {
    // Each list element is decoded back to a string in list order, with the bounds inclusive.
    return connection.executeExpectingResponse(cluster -> cluster.lrange(SafeEncoder.encode(key), start, stop))
      .stream().map(SafeEncoder::encode).collect(Collectors.toList());
  }
}
