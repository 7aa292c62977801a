/*
 * Wraps a Jedis connection pool so that each Redis command the extension needs runs on a
 * connection borrowed for that single call. Nearly every method follows the same path: borrow a
 * Jedis from the shared pool, encode the key to bytes, issue one command, reject a null reply with
 * UnableToRetrieveResponseException where a reply is expected, translate Jedis failures into the
 * extension's own exceptions, and return the connection to the pool in a finally block. The pool
 * is the only state shared between calls. The departures from that path are publish, which closes
 * through terminateJedisClient; psubscribe, which holds its connection for the whole subscription;
 * and multi, which leaves its connection checked out inside the returned Transaction.
 */
package org.mule.extension.redis.internal.service;

import java.util.Map;
import java.util.Set;

import org.mule.extension.redis.internal.connection.JedisPoolConnection;
import org.mule.extension.redis.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.redis.internal.service.exception.RedisConnectionException;
import org.mule.extension.redis.internal.service.exception.UnableToCloseConnection;
import org.mule.extension.redis.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.redis.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.redis.internal.utils.RedisUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.SafeEncoder;

/**
 * Keeps no per-call state beyond local variables, so concurrent callers share only the pool, which
 * hands each caller its own connection.
 */
public class PooledApiService implements RedisAPIService{
	private static final Logger logger = LoggerFactory.getLogger(PooledApiService.class);

	/**
	 * Obtained once from the connection object and never reassigned; this class never closes the
	 * pool itself.
	 */
	private JedisPool jedisPool;
	
	/**
	 * Captures the pool at construction, so every later call on this instance borrows from that
	 * same pool.
	 */
	public PooledApiService(JedisPoolConnection connection) {
		jedisPool = connection.getJedisPool();
	}
	
	/**
	 * SETNX writes the value only when the key is absent and replies 1 when it wrote, 0 when the
	 * key already existed; both are normal results, so only a null reply is treated as a failure.
	 */
	@Override
	public Long setnx(String key, byte[] value) {
		// Starts as null so the finally block can tell whether a connection was actually borrowed;
		// if getResource itself fails there is nothing to close.
		Jedis jedis = null;
		try {
			// A failure to obtain a connection is thrown from here and goes through the same catch
			// blocks as a failed command.
			jedis = jedisPool.getResource();
			// SafeEncoder.encode turns the key into UTF-8 bytes so the binary Jedis overload is
			// used and the byte[] value is sent unchanged.
			Long response = jedis.setnx(SafeEncoder.encode(key), value);
			// A null reply means no usable result came back; the exception is raised inside the
			// try, so the finally block still returns the connection.
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * SET overwrites any existing value and clears any expiry on the key; Redis replies with the
	 * status string OK, which is passed back as is.
	 */
	@Override
	public String set(String key, byte[] value) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			String response = jedis.set(SafeEncoder.encode(key), value);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Sets a time to live in seconds; the reply is 1 when the timeout was set and 0 when the key
	 * does not exist. For example, expire("session", 30) on an existing key returns 1, and the key
	 * disappears about 30 seconds later.
	 */
	@Override
	public Long expire(String key, int seconds) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.expire(SafeEncoder.encode(key), seconds);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Unlike most methods here, a null reply is returned unchanged, because GET answers null for a
	 * missing key; callers must handle that null.
	 */
	@Override
	public byte[] get(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			return jedis.get(SafeEncoder.encode(key));
		}  catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisDataException e) {
			throw new UnableToRetrieveResponseException("Something went wrong while retrieving data to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * The reply is true or false for the single key given.
	 */
	@Override
	public Boolean exists(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Boolean response = jedis.exists(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * A missing key is treated as 0 before incrementing, so the first call returns 1; a stored
	 * value that is not an integer makes Redis answer with an error, which arrives as a
	 * JedisException and is rethrown as UnableToSendRequestException.
	 */
	@Override
	public Long incr(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.incr(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Adds the amount atomically on the server; a stored 10 with integer 5 returns 15, and a
	 * negative amount subtracts.
	 */
	@Override
	public Long incrBy(String key, long integer) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.incrBy(SafeEncoder.encode(key), integer);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Mirrors incr: a missing key starts at 0, so the first call returns -1.
	 */
	@Override
	public Long decr(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.decr(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Subtracts the amount; a stored 10 with integer 3 returns 7.
	 */
	@Override
	public Long decrBy(String key, long integer) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.decrBy(SafeEncoder.encode(key), integer);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Sets the hash field only when it is absent, replying 1 when written and 0 when the field
	 * already existed.
	 */
	@Override
	public Long hsetnx(String key, byte[] field, byte[] value) {
		// A null value is rejected before any connection is borrowed, so invalid input never takes
		// a connection from the pool.
		if (value == null) {
			throw new InvalidRequestDataException("Input value is null!");
		}
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.hsetnx(SafeEncoder.encode(key), field, value);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/**
	 * Writes the field whether or not it exists; the reply is 1 when a new field was created and 0
	 * when an existing field was overwritten.
	 */
	@Override
	public Long hset(String key, byte[] field, byte[] value) {
		if (value == null) {
			throw new InvalidRequestDataException("Input value is null!");
		}
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.hset(SafeEncoder.encode(key), field, value);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/**
	 * Both key and field are encoded here, unlike hset, which takes the field as bytes; a missing
	 * field or key yields null, which is returned without the null check used elsewhere.
	 */
	@Override
	public byte[] hget(String key, String field) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			return jedis.hget(SafeEncoder.encode(key), SafeEncoder.encode(field));
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Uses the String overload of hgetAll, so field names and values come back as text rather than
	 * bytes; a missing key gives an empty map rather than null, so the null check only guards
	 * against a missing reply.
	 */
	@Override
	public Map<String, String> hgetAll(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Map<String, String> response = jedis.hgetAll(key);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Creates the field at 0 if absent, then adds value; a field holding 4 with value 3 returns 7.
	 */
	@Override
	public Long hincrBy(String key, String field, long value) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.hincrBy(SafeEncoder.encode(key), SafeEncoder.encode(field), value);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Returns field names as byte arrays; because byte[] uses identity equality, contains on this
	 * set with a freshly built array will not find a match, so callers need to compare contents.
	 */
	@Override
	public Set<byte[]> hkeys(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Set<byte[]> response = jedis.hkeys(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * The argument is a glob pattern rather than a single key, for example "user:*"; Redis scans
	 * the whole keyspace to answer it, and no match gives an empty set.
	 */
	@Override
	public Set<byte[]> keys(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Set<byte[]> response = jedis.keys(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/**
	 * The reply counts removed keys, so with one key it is 1 when the key existed and 0 otherwise.
	 */
	@Override
	public Long del(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.del(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Removes and returns the last list element. Because the null check applies here, popping from
	 * an empty or missing list raises UnableToRetrieveResponseException rather than returning
	 * null.
	 */
	@Override
	public byte[] rpop(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			byte[] response = jedis.rpop(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Prepends only when the list already exists; on a missing key Redis replies 0 and nothing is
	 * created. The String value is converted with RedisUtils.toBytes using the UTF-8 charset name.
	 */
	@Override
	public Long lpushx(String key, String string) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.lpushx(SafeEncoder.encode(key), RedisUtils.toBytes(string, "UTF-8"));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	

	/**
	 * Creates the list if needed and returns its new length, so pushing onto a list of 2 elements
	 * returns 3.
	 */
	@Override
	public Long lpush(String key, String string) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.lpush(SafeEncoder.encode(key), RedisUtils.toBytes(string, "UTF-8"));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	
	

	/**
	 * Replies 1 when the member was added and 0 when it was already in the set, so a duplicate is
	 * not an error.
	 */
	@Override
	public Long sadd(String key, byte[] string) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.sadd(SafeEncoder.encode(key), string);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Removes a random member; an empty or missing set yields null and therefore
	 * UnableToRetrieveResponseException.
	 */
	@Override
	public byte[] spop(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			byte[] response = jedis.spop(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	

	/**
	 * Reads a random member without removing it; unlike spop, a missing set returns null to the
	 * caller rather than raising an exception.
	 */
	@Override
	public byte[] srandmember(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			return jedis.srandmember(SafeEncoder.encode(key));
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Replies 1 when the member is new and 0 when only its score was updated.
	 */
	@Override
	public Long zadd(String key, double score, byte[] member) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.zadd(SafeEncoder.encode(key), score, member);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Same rule as rpop but from the head: an empty or missing list causes
	 * UnableToRetrieveResponseException.
	 */
	@Override
	public byte[] lpop(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			byte[] response = jedis.lpop(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Appends only to an existing list and otherwise replies 0 without creating it; the value
	 * becomes UTF-8 bytes through RedisUtils.toBytes.
	 */
	@Override
	public Long rpushx(String key, String string) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.rpushx(SafeEncoder.encode(key), RedisUtils.toBytes(string, "UTF-8"));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Appends and returns the new length, creating the list when absent.
	 */
	@Override
	public Long rpush(String key, String string) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.rpush(SafeEncoder.encode(key), RedisUtils.toBytes(string, "UTF-8"));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * start and end are inclusive ranks in ascending score order and may be negative to count from
	 * the end, so 0 and -1 return every member; an out-of-range window gives an empty set.
	 */
	@Override
	public Set<byte[]> zrange(String key, long start, long end) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Set<byte[]> response = jedis.zrange(SafeEncoder.encode(key), start, end);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * min and max are inclusive scores; with min 1.0 and max 2.5, a member scored 2.5 is included.
	 */
	@Override
	public Set<byte[]> zrangeByScore(String key, double min, double max) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Set<byte[]> response = jedis.zrangeByScore(SafeEncoder.encode(key), min, max);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Uses the same ranks as zrange but counts from the highest score, so 0 and 0 return the top
	 * member.
	 */
	@Override
	public Set<byte[]> zrevrange(String key, long start, long end) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Set<byte[]> response = jedis.zrevrange(SafeEncoder.encode(key), start, end);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Takes max before min, matching the Redis argument order for reverse ranges; if max is lower
	 * than min, nothing is selected.
	 */
	@Override
	public Set<byte[]> zrevrangeByScore(String key, double max, double min) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Set<byte[]> response = jedis.zrevrangeByScore(SafeEncoder.encode(key), max, min);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * A member not yet in the set starts at 0, so adding 1.5 returns 1.5; the member String
	 * becomes UTF-8 bytes through RedisUtils.toBytes.
	 */
	@Override
	public Double zincrby(String key, double score, String member) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Double response = jedis.zincrby(SafeEncoder.encode(key), score, RedisUtils.toBytes(member, "UTF-8"));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * unixTime is an absolute time in seconds since the epoch, not a duration; a time already past
	 * makes the key expire at once. Replies 1 when set and 0 when the key is missing.
	 */
	@Override
	public Long expireAt(String key, long unixTime) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.expireAt(SafeEncoder.encode(key), unixTime);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Removes a key's expiry; replies 1 when a timeout was removed and 0 when the key has none or
	 * does not exist.
	 */
	@Override
	public Long persist(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.persist(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	/**
	 * Gives the remaining lifetime in seconds; negative replies mean the key has no expiry or does
	 * not exist, and they pass the null check unchanged.
	 */
	@Override
	public Long ttl(String key) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.ttl(SafeEncoder.encode(key));
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/**
	 * Sends through the String overload and replies with the number of subscribers that received
	 * the message, so 0 is a valid answer when nobody listens. Only connection failures are
	 * translated here; other Jedis errors leave the method as they were thrown.
	 */
	@Override
	public Long publish(String channel, String message) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Long response = jedis.publish(channel, message);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} finally {
			// Closing goes through terminateJedisClient, so a connection failure while returning
			// the connection surfaces as UnableToCloseConnection; an exception thrown from finally
			// replaces whatever the try block was throwing.
			if (jedis != null) {
				terminateJedisClient(jedis);
			}
		}
	}
	
	/**
	 * Called only by publish; logs at debug level, then returns the connection to the pool and
	 * wraps a connection failure during close.
	 */
	private void terminateJedisClient(Jedis jedis) {
		try {
			logger.debug("Closing jedis connection");
			jedis.close();
		} catch (JedisConnectionException e) {
			throw new UnableToCloseConnection("Unable to close connection with server.", e);
		}
	}

	/**
	 * Jedis psubscribe blocks the calling thread for as long as the subscription lasts, delivering
	 * messages to jedisPubSub. The borrowed connection therefore stays out of the pool until the
	 * listener unsubscribes or the connection fails. Patterns are globs such as "news.*".
	 */
	@Override
	public void psubscribe(final BinaryJedisPubSub jedisPubSub,
			final byte[][] patterns) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			jedis.psubscribe(jedisPubSub, patterns);
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			// Reached only after the subscription has ended, which is when the connection can be
			// reused.
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/**
	 * True when the hash at key has the field; a missing key also gives false.
	 */
	@Override
	public Boolean hexists(String key, byte[] field) {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Boolean response = jedis.hexists(SafeEncoder.encode(key), field);
			if (response == null) {
				throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from redis");
			}
			return response;
		} catch (JedisConnectionException e) {
			throw new RedisConnectionException("Something went wrong while connecting to redis: " + e.getMessage(), e);
		} catch (JedisException e) {
			throw new UnableToSendRequestException("Something went wrong while sending data to redis: " + e.getMessage(), e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	/**
	 * Unlike every other method, this one neither closes nor guards its connection. MULTI puts the
	 * connection into transaction mode, and the returned Transaction keeps using it, so it stays
	 * checked out of the pool after this method returns. Failures from getResource or multi are
	 * not translated into the extension's exceptions.
	 */
	@Override
	public Transaction multi() {
		Jedis jedis = jedisPool.getResource();
		return jedis.multi();
	}
}
