/*
 * Runs Redis commands against a cluster through the JedisCluster taken from the connection at
 * construction. Most methods encode the String key to bytes with SafeEncoder, run the matching
 * binary cluster command, and treat a null reply as a failure. Any exception raised inside their
 * try block, including the one thrown for a null reply, is rethrown as
 * UnableToSendRequestException with the original as its cause. get, publish and psubscribe catch
 * differently, and multi is not supported. The only state is the shared cluster client, so each
 * call stands alone.
 */
package org.mule.extension.redis.internal.service;

import java.util.Map;
import java.util.Set;

import org.mule.extension.redis.internal.connection.JedisClusteredConnection;
import org.mule.extension.redis.internal.service.exception.RedisConnectionException;
import org.mule.extension.redis.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.redis.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.redis.internal.utils.RedisUtils;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.SafeEncoder;

/**
 * Implements RedisAPIService over a cluster. Callers of the methods using the common pattern see
 * UnableToSendRequestException both for transport failures and for null replies.
 */
public class ClusteredApiService implements RedisAPIService {
	
	/**
	 * Taken once from the connection. Every command in this class goes through this client.
	 */
	private final JedisCluster cluster;

	public ClusteredApiService(JedisClusteredConnection connection) {
		this.cluster = connection.getJedisCluster();
	}

	/**
	 * Redis returns 1 when the key was created and 0 when it already existed. Both are valid,
	 * non-null results.
	 */
	@Override
	public Long setnx(final String key, final byte[] value) {
		try {
			final Long response = cluster.setnx(SafeEncoder.encode(key), value);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	@Override
	public String set(final String key, final byte[] value) {
		try {
			final String response = cluster.set(SafeEncoder.encode(key), value);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Returns 1 when a timeout was set and 0 when the key does not exist. A missing key is
	 * therefore not an error here.
	 */
	@Override
	public Long expire(final String key, final int seconds) {
		try {
			final Long response = cluster.expire(SafeEncoder.encode(key), seconds);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Unlike most methods here, a null reply for a missing key is returned as is. Only
	 * JedisException is wrapped, with its message appended.
	 */
	@Override
	public byte[] get(final String key) {
		try {
			return cluster.get(SafeEncoder.encode(key));
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage() , e);
		}
	}

	@Override
	public Boolean exists(final String key) {
		try {
			final Boolean response = cluster.exists(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * A Redis error, such as the stored value not being an integer, is raised by the client inside
	 * the try and wrapped like any other failure.
	 */
	@Override
	public Long incr(final String key) {
		try {
			final Long response = cluster.incr(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Example: if the key holds 10, incrBy with 5 stores and returns 15. A missing key starts from
	 * 0, so the result would be 5.
	 */
	@Override
	public Long incrBy(final String key, final long integer) {
		try {
			final Long response = cluster.incrBy(SafeEncoder.encode(key), integer);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	@Override
	public Long decr(final String key) {
		try {
			final Long response = cluster.decr(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Example: if the key holds 10, decrBy with 3 stores and returns 7.
	 */
	@Override
	public Long decrBy(final String key, final long integer) {
		try {
			final Long response = cluster.decrBy(
											SafeEncoder.encode(key), 
											integer);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Returns 0 when the field already exists, leaving its old value in place, and 1 when the
	 * field was added.
	 */
	@Override
	public Long hsetnx(final String key, final byte[] field, final byte[] value) {
		try {
			final Long response = cluster.hsetnx(SafeEncoder.encode(key),
					field, value);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Returns 1 for a new field and 0 when an existing field's value was overwritten.
	 */
	@Override
	public Long hset(final String key, final byte[] field, final byte[] value) {
		try {
			final Long response = cluster.hset(SafeEncoder.encode(key), field,
					value);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * The key and the field are both encoded with SafeEncoder. A missing field gives a null reply
	 * and so ends in an exception.
	 */
	@Override
	public byte[] hget(final String key, final String field) {
		try {
			final byte[] response = cluster.hget(SafeEncoder.encode(key),
					SafeEncoder.encode(field));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Unlike its neighbours, this passes the String key to the String overload, so the map holds
	 * decoded strings rather than bytes. A missing key yields an empty map, not null, so it is not
	 * treated as an error.
	 */
	@Override
	public Map<String, String> hgetAll(final String key) {
		try {
			final Map<String, String> response = cluster.hgetAll(key);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Example: a field holding 4, incremented by 3, returns 7. The field and key are encoded with
	 * SafeEncoder.
	 */
	@Override
	public Long hincrBy(final String key, final String field,
			final long value) {
		try {
			final Long response = cluster.hincrBy(SafeEncoder.encode(key), SafeEncoder.encode(field), value);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	@Override
	public Set<byte[]> hkeys(final String key) {
		try {
			final Set<byte[]> response = cluster.hkeys(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * The argument is passed to KEYS as a pattern. For example, "user:*" matches every key
	 * starting with "user:".
	 */
	@Override
	public Set<byte[]> keys(final String key) {
		try {
			final Set<byte[]> response = cluster.keys(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Returns the number of keys removed: 1 if the key existed and 0 otherwise.
	 */
	@Override
	public Long del(final String key) {
		try {
			final Long response = cluster.del(
					SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Popping from an empty or missing list gives a null reply, which ends in an exception.
	 */
	@Override
	public byte[] rpop(final String key) {
		try {
			final byte[] response = cluster.rpop(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * The value is converted with RedisUtils.toBytes using UTF-8, not SafeEncoder. A missing key
	 * makes Redis push nothing and reply 0.
	 */
	@Override
	public Long lpushx(final String key, final String string) {
		try {
			final Long response = cluster.lpushx(SafeEncoder.encode(key),
					RedisUtils.toBytes(string, "UTF-8"));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	@Override
	public Long lpush(final String key, final String string) {
		try {
			final Long response = cluster.lpush(SafeEncoder.encode(key),
					RedisUtils.toBytes(string, "UTF-8"));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Returns 1 when the member was added and 0 when it was already in the set.
	 */
	@Override
	public Long sadd(final String key, final byte[] string) {
		try {
			final Long response = cluster.sadd(SafeEncoder.encode(key),
					string);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Removes and returns a random member. An empty or missing set gives null and so an exception.
	 */
	@Override
	public byte[] spop(final String key) {
		try {
			final byte[] response = cluster.spop(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Like spop, but the member stays in the set.
	 */
	@Override
	public byte[] srandmember(final String key) {
		try {
			final byte[] response = cluster.srandmember(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Returns 1 for a new member. Updating the score of an existing member returns 0.
	 */
	@Override
	public Long zadd(final String key, final double score, final byte[] member) {
		try {
			final Long response = cluster.zadd(SafeEncoder.encode(key), score,
					member);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	@Override
	public byte[] lpop(final String key) {
		try {
			final byte[] response = cluster.lpop(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Appends only if the list exists. Otherwise Redis replies 0 and nothing is stored.
	 */
	@Override
	public Long rpushx(final String key, final String string) {
		try {
			final Long response = cluster.rpushx(SafeEncoder.encode(key),
					RedisUtils.toBytes(string, "UTF-8"));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	@Override
	public Long rpush(final String key, final String string) {
		try {
			final Long response = cluster.rpush(SafeEncoder.encode(key),
					RedisUtils.toBytes(string, "UTF-8"));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * The indices are inclusive and negative values count from the end. For example, start 0 and
	 * end -1 return the whole sorted set in ascending score order.
	 */
	@Override
	public Set<byte[]> zrange(final String key, final long start, final long end) {
		try {
			final Set<byte[]> response = cluster.zrange(SafeEncoder.encode(key),
					start, end);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Returns members with scores from min to max inclusive. For example, min 1 and max 3 include
	 * members scored 1, 2 and 3.
	 */
	@Override
	public Set<byte[]> zrangeByScore(final String key, final double min, final double max) {
		try {
			final Set<byte[]> response = cluster.zrangeByScore(
					SafeEncoder.encode(key), min,
					max);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Same indexing as zrange, but counted from the highest score. Start 0 and end 0 return the
	 * top member.
	 */
	@Override
	public Set<byte[]> zrevrange(final String key, final long start, final long end) {
		try {
			final Set<byte[]> response = cluster.zrevrange(
					SafeEncoder.encode(key), start, end);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * The arguments come in the order max then min, for example max 10 and min 5, matching the
	 * descending traversal.
	 */
	@Override
	public Set<byte[]> zrevrangeByScore(final String key,final double max, final double min) {
		try {
			final Set<byte[]> response = cluster.zrevrangeByScore(
					SafeEncoder.encode(key), max, min);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Returns the member's new score. For example, a score of 2.5 incremented by 1.5 gives 4.0,
	 * and a missing member starts from 0.
	 */
	@Override
	public Double zincrby(final String key, final double score, final String member) {
		try {
			final Double response = cluster.zincrby(SafeEncoder.encode(key),
					score, RedisUtils.toBytes(member, "UTF-8"));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * unixTime is an absolute time in seconds since the epoch, not a duration like the seconds in
	 * expire.
	 */
	@Override
	public Long expireAt(final String key, final long unixTime) {
		try {
			final Long response = cluster.expireAt(SafeEncoder.encode(key),
					unixTime);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Returns 1 when a timeout was removed and 0 when the key had none or does not exist.
	 */
	@Override
	public Long persist(final String key) {
		try {
			final Long response = cluster.persist(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Redis replies -1 for a key with no expiry and -2 for a missing key. Both are returned as
	 * normal values.
	 */
	@Override
	public Long ttl(final String key) {
		try {
			final Long response = cluster.ttl(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	/**
	 * Passes the Strings through unencoded and returns the number of clients that received the
	 * message. Only JedisConnectionException is caught here, and it becomes
	 * RedisConnectionException. SubscribeChannelSource maps that exception to CONNECTIVITY. Any
	 * other exception propagates unwrapped.
	 */
	@Override
	public Long publish(String channel, String message) {
		try {
			final Long response = cluster.publish(channel, message);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e){
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		}
	}

	/**
	 * A Jedis subscription blocks the calling thread until the pub/sub object unsubscribes. Any
	 * failure becomes UnableToSendRequestException.
	 */
	@Override
	public void psubscribe(BinaryJedisPubSub jedisPubSub, byte[][] patterns) {
		try {
			cluster.psubscribe(jedisPubSub, patterns);
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}

	@Override
	public Boolean hexists(String key, byte[] field) {
		try {
			final Boolean response = cluster.hexists(SafeEncoder.encode(key), field);
			if (response == null) {
				throw new UnableToRetrieveResponseException(
						"Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (Exception e){
			throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
		}
	}
	/**
	 * Transactions are not offered on the cluster client here. Any call throws
	 * UnsupportedOperationException.
	 */
	@Override
	public Transaction multi() {
		throw new UnsupportedOperationException();
	}

}
