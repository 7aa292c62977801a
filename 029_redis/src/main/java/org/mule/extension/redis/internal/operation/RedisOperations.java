/*
 * Exposes Redis commands as Mule extension operations: each public method asks the shared
 * ServiceFactory for a RedisAPIService bound to the injected connection, makes one or more calls
 * on it, and returns the reply, often the UTF-8 bytes of the value it wrote. Service-level
 * exceptions become a ModuleException carrying a RedisErrorType: request-data failures add their
 * error code to the message, and send or receive failures are reported as connectivity errors. Two
 * nested enums, ListPushSide and SortedSetOrder, choose between the head/tail list commands and
 * the ascending/descending sorted-set range commands, so the operations themselves never branch on
 * direction. The configuration parameter is accepted but not read by these methods; only set reads
 * a setting from the connection, its default entry TTL.
 */
package org.mule.extension.redis.internal.operation;

import java.util.Map;
import java.util.Set;

import org.mule.extension.redis.api.error.RedisErrorType;
import org.mule.extension.redis.api.error.RedisOperationErrorTypeProvider;
import org.mule.extension.redis.internal.config.RedisConfiguration;
import org.mule.extension.redis.internal.connection.RedisConnection;
import org.mule.extension.redis.internal.service.RedisAPIService;
import org.mule.extension.redis.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.redis.internal.service.exception.RedisConnectionException;
import org.mule.extension.redis.internal.service.exception.UnableToCloseConnection;
import org.mule.extension.redis.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.redis.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.redis.internal.service.factory.ServiceFactory;
import org.mule.extension.redis.internal.utils.RedisUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.exception.ModuleException;

import redis.clients.util.SafeEncoder;

/**
 * This class represents an extension operation.
 */
public class RedisOperations {

  /**
   * Source of the per-call service wrapper; each operation calls getService with its own
   * connection and keeps the result in a local variable, so this class holds no service between
   * calls.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  /**
   * Sets a key in the Redis server.
   * @param configuration (required) Configuration.
   * @param connection (required) Connection.
   * @param value (required) Value to set.
   * @param key (required) Key to set it into.
   * @param expire (optional) Time To Live for key.
   * @param ifNotExists (optional) Set if not exist.
   * @return Returns the value set, or null if the key already existed and ifNotExists was requested.
   */
  @Throws(RedisOperationErrorTypeProvider.class)
  public byte[] set(@Config RedisConfiguration configuration, @Connection RedisConnection connection, @Content String value, String key,
                    @Optional Integer expire, @Optional(defaultValue = "false") boolean ifNotExists) {
    // The service is obtained before the try block, so an exception thrown by getService itself is
    // not mapped by the catch clauses below.
    RedisAPIService redisApiService = serviceFactory.getService(connection);
    try {
        // The value is encoded once, and the same array is both sent to the server and returned,
        // so the caller gets exactly the bytes that were written.
        byte[] valueAsBytes = RedisUtils.toBytes(value, "UTF-8");
        if (ifNotExists) {
            // A setnx reply of 0 means nothing was written, so the caller receives null instead of
            // the bytes; any other reply continues to the TTL step.
            if (redisApiService.setnx(key, valueAsBytes) == 0) {
                /* Key already exists. */
                return null;
            }
        } else {
            // Without ifNotExists the write replaces whatever value the key held.
            redisApiService.set(key, valueAsBytes);
        }
        // An explicit expire argument wins over the connection default: expire=30 with a
        // connection TTL of 300 gives 30, expire=null with 300 gives 300, and both null sends no
        // expire command at all.
        Integer entryTTL = expire != null ? expire : connection.getEntryTTL();
        if (entryTTL != null) {
            // This runs only after a write, so a key that setnx reported as already present keeps
            // its existing expiry.
            redisApiService.expire(key, entryTTL);
        }
        // Reached only after a successful write, whether by set or by a setnx that stored the key.
        return valueAsBytes;
    } catch (InvalidRequestDataException e) {
        // Request-data failures keep their service error code by appending it to the message,
        // giving text of the form "<message> ErrorCode: <code>".
        throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
        // Both failing to send the command and failing to read the reply are reported to the flow
        // as one connectivity error type.
        throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
    } catch (IllegalArgumentException e) {
        // An IllegalArgumentException raised while encoding or sending is treated as bad input;
        // this clause must stay above the general Exception catch or it would never be reached.
        throw new ModuleException(e.getMessage(), RedisErrorType.INVALID_REQUEST_DATA, e);
    } catch (Exception e) {
        // Anything not matched above, including unchecked failures from the service, surfaces as
        // UNKNOWN with the original exception kept as the cause.
        throw new ModuleException(e.getMessage(), RedisErrorType.UNKNOWN, e);
    }
  }

    /**
     * Retrieves a stored key from the Redis Server.
     * @param configuration (required) Configuration.
     * @param connection  (required) Connection.
     * @param key (required) Key to be retrieved.
     * @return Returns the value stored under the key.
     */
    @Throws(RedisOperationErrorTypeProvider.class)
    public byte[] get(@Config RedisConfiguration configuration, @Connection RedisConnection connection, String key) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // The stored bytes are returned as-is, with no decoding to text.
            return redisApiService.get(key);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    /**
     * Checks whether a key exists in the Redis Server.
     * @param configuration
     * @param connection
     * @param key
     * @return Returns true if the key exists, false if not existing.
     */
    @Throws(RedisOperationErrorTypeProvider.class)
    public Boolean exists(@Config RedisConfiguration configuration, @Connection RedisConnection connection, String key) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try{
            // The service's Boolean answer is passed straight through to the flow.
            return redisApiService.exists(key);
        }catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    /**
     * Increments a key in the Redis Server.
     * @param connection  (required) Connection.
     * @param configuration (required) Configuration.
     * @param key (required) Key to be incremented.
     * @param step (optional) Step of increments, by default 1.
     * @return Returns the incremented value of the key.
     */
    @Throws(RedisOperationErrorTypeProvider.class)
    public Long increment(@Config RedisConfiguration configuration,
                          @Connection RedisConnection connection, String key, @Optional(defaultValue = "1") long step) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // A step of 1 uses incr and any other step uses incrBy: step=5 sends incrBy(key, 5),
            // and a negative step such as -2 is passed to incrBy unchanged.
            return step == 1 ? redisApiService.incr(key) : redisApiService.incrBy(key, step);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    /**
     *  Decrements a key in the Redis Server.
     * @param configuration (required) Configuration.
     * @param connection (required) Connection.
     * @param key (required) Key to be decremented.
     * @param step (optional) Default 1, step of decrements.
     * @return  Returns the decremented value of the key.
     */
    @Throws(RedisOperationErrorTypeProvider.class)
    public Long decrement(@Config RedisConfiguration configuration,
                          @Connection RedisConnection connection, String key, @Optional(defaultValue = "1") long step) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // Mirrors increment: step=1 uses decr, and step=3 sends decrBy(key, 3), returning the
            // value after the change.
            return step == 1 ? redisApiService.decr(key) : redisApiService.decrBy(key, step);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    /**
     * Sets a field in the Redis hash with the given key, using the provided value.
     *
     * @param configuration
     * @param connection
     * @param value
     * @param key
     * @param field
     * @param ifNotExists
     * @return Returns the value set, or null if the field already existed and ifNotExists was requested.
     */
    @Throws(RedisOperationErrorTypeProvider.class)
    public byte[] setInHash(@Config RedisConfiguration configuration, @Connection RedisConnection connection, @Content String value, String key,
                            @Optional String field, @Optional(defaultValue = "false") boolean ifNotExists) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // The field is encoded with the Jedis SafeEncoder while the value goes through
            // RedisUtils; the field is optional in the signature but is still encoded before any
            // command is sent.
            byte[] fieldAsBytes = SafeEncoder.encode(field);
            byte[] valueAsBytes = RedisUtils.toBytes(value, "UTF-8");
            if (ifNotExists) {
                // Unlike set, a 0 reply does not return early; the value reference is cleared and
                // flows to the common return below, so the caller sees null when the field was
                // already present.
                if (redisApiService.hsetnx(key, fieldAsBytes, valueAsBytes) == 0) {
                    /* Key already exists. */
                    valueAsBytes = null;
                }
            } else {
                // Plain hset overwrites an existing field value, and its reply is not inspected.
                redisApiService.hset(key, fieldAsBytes, valueAsBytes);
            }
            // Returns either the encoded value that was stored or null from the hsetnx branch
            // above.
            return valueAsBytes;
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        } catch (Exception e) {
            // This method has no separate IllegalArgumentException clause, so such failures here
            // are reported as UNKNOWN rather than as invalid request data.
            throw new ModuleException(e.getMessage(), RedisErrorType.UNKNOWN, e);
        }
    }

    /**
     * Retrieves a Hash key from the Redis Server.
     * @param configuration
     * @param connection
     * @param key (Required) The hash key to be retrieved.
     * @param field
     * @return Returns the value of the field in the hash.
     */
    @Throws(RedisOperationErrorTypeProvider.class)
    public byte[] getFromHash(@Config RedisConfiguration configuration,
                                     @Connection RedisConnection connection,
                                     String key,
                                     final String field) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // Unlike setInHash, the field is passed to the service as a String rather than encoded
            // here first.
            return redisApiService.hget(key, field);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    /**
     * Increments a numeric field inside a hash; unlike increment, every step, including the
     * default 1, goes through hincrBy, and the field value after the change is returned.
     */
    @Throws(RedisOperationErrorTypeProvider.class)
    public Long incrementHash(@Config RedisConfiguration configuration,
                              @Connection RedisConnection connection, String key, final String field, @Optional(defaultValue = "1") long step) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            return redisApiService.hincrBy(key, field, step);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    /**
     * Chooses which end of a Redis list a push or pop works on; each constant supplies both
     * operations so pushToList and popFromList only dispatch on the chosen side.
     */
    public enum ListPushSide {
        LEFT {
            @Override
            byte[] push(final RedisAPIService redis, final String key, final String message, final boolean ifExists) {
                // The message bytes are computed before the command so they can be returned, while
                // the command itself is sent the String form of the message.
                byte[] result = RedisUtils.toBytes(message, "UTF-8");
                if (ifExists) {
                    // lpushx only adds to a list that already exists; a reply of 0 means nothing
                    // was pushed, and the caller then gets null instead of the bytes.
                    if (redis.lpushx(key, message) == 0L) {
                        result = null;
                    }
                } else {
                    // Without ifExists the push goes ahead and its reply, the new list length, is
                    // ignored.
                    redis.lpush(key, message);
                }
                return result;
            }

            @Override
            byte[] pop(final RedisAPIService redis, final String key) {
                // Removes and returns the head element's bytes as the service supplies them.
                return redis.lpop(key);
            }
        },

        /**
         * Same contract as LEFT but working on the tail, using rpushx, rpush and rpop.
         */
        RIGHT {
            @Override
            byte[] push(final RedisAPIService redis, final String key, final String message, final boolean ifExists) {
                byte[] result = RedisUtils.toBytes(message, "UTF-8");
                if (ifExists) {
                    // A reply of 0 from rpushx means no element was appended, which yields a null
                    // result.
                    if (redis.rpushx(key, message) == 0L) {
                        result = null;
                    }
                } else {
                    redis.rpush(key, message);
                }
                return result;
            }

            @Override
            byte[] pop(final RedisAPIService redis, final String key) {
                // Removes and returns the tail element's bytes.
                return redis.rpop(key);
            }
        };

        /**
         * Returns the UTF-8 bytes of the message that was pushed, or null when ifExists is set and
         * the push did not happen.
         */
        abstract byte[] push(RedisAPIService redis, String key, String message, boolean ifExists);
        abstract byte[] pop(RedisAPIService redis, final String key);
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public byte[] pushToList(@Config RedisConfiguration configuration,
                           @Connection RedisConnection connection, @Content String value, String key, ListPushSide side,
                           @Optional(defaultValue = "false") boolean ifExists) {
        // A missing side is rejected before any service is obtained, raising INVALID_REQUEST_DATA
        // with no underlying cause.
        if (side == null) {
            throw new ModuleException("Invalid side parameter!", RedisErrorType.INVALID_REQUEST_DATA);
        }
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // The enum constant decides which list command runs; this method only adds the error
            // mapping.
            return side.push(redisApiService, key, value, ifExists);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public byte[] popFromList(@Config RedisConfiguration configuration, @Connection RedisConnection connection, String key,
                            ListPushSide side) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // The side argument picks head or tail removal; the popped element is returned as raw
            // bytes.
            return side.pop(redisApiService, key);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public byte[] addToSet(@Config RedisConfiguration configuration, @Connection RedisConnection connection, @Content String value, final String key,
                         @Optional(defaultValue = "false") boolean mustSucceed) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            byte[] valueAsBytes = RedisUtils.toBytes(value, "UTF-8");
            // The sadd reply counts members that were newly added, so it is 0 when the value was
            // already in the set.
            long result = redisApiService.sadd(key, valueAsBytes);
            // For example, adding a value that is already a member gives result 0: with
            // mustSucceed true the caller gets null, with mustSucceed false the bytes are returned
            // anyway.
            return (mustSucceed && result <= 0) ? null : valueAsBytes;
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public byte[] popFromSet(@Config RedisConfiguration configuration, @Connection RedisConnection connection, String key) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // spop removes the member it returns, so repeated calls drain the set.
            return redisApiService.spop(key);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public byte[] randomMemberFromSet(@Config RedisConfiguration configuration, @Connection RedisConnection connection, String key) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // Unlike popFromSet, srandmember leaves the returned member in the set.
            return redisApiService.srandmember(key);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public byte[] addToSortedSet(@Config RedisConfiguration configuration, @Connection RedisConnection connection, @Content String value,
                        String key, double score, @Optional(defaultValue = "false") boolean mustSucceed) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            byte[] valueAsBytes = RedisUtils.toBytes(value, "UTF-8");
            // The zadd reply counts only newly added members; re-adding an existing member with a
            // new score yields 0, so with mustSucceed that score update returns null.
            long result = redisApiService.zadd(key, score, valueAsBytes);
            // Same success rule as addToSet: null only when mustSucceed is set and no member was
            // added.
            return (mustSucceed && result <= 0) ? null : valueAsBytes;
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    /**
     * Picks ascending or descending order for sorted-set range reads; each constant maps the index
     * and score queries to the matching Redis range command.
     */
    public enum SortedSetOrder {
        ASCENDING {
            @Override
            Set<byte[]> getRangeByIndex(final RedisAPIService redis, final String key, final int start, final int end) {
                // Index bounds are inclusive and negative indices count from the end, so start=0
                // and end=-1 return every member from lowest score up.
                return redis.zrange(key, start, end);
            }

            @Override
            Set<byte[]> getRangeByScore(final RedisAPIService redis, final String key, final double min, final double max) {
                return redis.zrangeByScore(key, min, max);
            }
        },

        DESCENDING {
            @Override
            Set<byte[]> getRangeByIndex(final RedisAPIService redis, final String key, final int start, final int end) {
                // Same index rules as ASCENDING, but index 0 is the member with the highest score.
                return redis.zrevrange(key, start, end);
            }

            @Override
            Set<byte[]> getRangeByScore(final RedisAPIService redis, final String key, final double min, final double max) {
                // Descending score range uses the reverse-order command with the arguments passed
                // through as received.
                return redis.zrevrangeByScore(key, min, max);
            }
        };

        abstract Set<byte[]> getRangeByIndex(RedisAPIService redis, final String key, final int start, final int end);
        abstract Set<byte[]> getRangeByScore(RedisAPIService redis, final String key, final double min, final double max);
    }


    /**
     * Reads sorted-set members by position; order defaults to ASCENDING when the flow omits it.
     */
    @Throws(RedisOperationErrorTypeProvider.class)
    public Set<byte[]> getRangeByIndex(@Config RedisConfiguration configuration,
                               @Connection RedisConnection connection, String key, final int start, final int end,
                               @Optional(defaultValue = "ASCENDING") SortedSetOrder order) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // The chosen enum constant selects the range command; results come back as a Set of
            // raw member bytes.
            return order.getRangeByIndex(redisApiService, key, start, end);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    /**
     * Reads sorted-set members whose scores lie between min and max, with order defaulting to
     * ASCENDING.
     */
    @Throws(RedisOperationErrorTypeProvider.class)
    public Set<byte[]> getRangeByScore(@Config RedisConfiguration configuration,
                                      @Connection RedisConnection connection, String key, final double min, final double max,
                                      @Optional(defaultValue = "ASCENDING") SortedSetOrder order) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            return order.getRangeByScore(redisApiService, key, min, max);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public Double incrementSortedSet(@Config RedisConfiguration configuration, @Connection RedisConnection connection, @Content String value, final String key,
                                 final double step) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // Returns the member's score after the change; for example, a score of 2.5 with step
            // 1.5 gives 4.0.
            return redisApiService.zincrby(key, step, value);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public Long getTtl(@Config RedisConfiguration configuration,
                                      @Connection RedisConnection connection, final String key) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // The service's TTL reply is returned unchanged, including negative values Redis uses
            // for keys without an expiry or missing keys.
            return redisApiService.ttl(key);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public Boolean persist(@Config RedisConfiguration configuration,
                                      @Connection RedisConnection connection, final String key) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // A reply of 1 means a timeout was removed; 0, for a key that is missing or has no
            // timeout, gives false.
            return redisApiService.persist(key) == 1;
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public Long del(@Config RedisConfiguration configuration,
                @Connection RedisConnection connection, final String key) {
        RedisAPIService redisApiService = serviceFactory.getService(connection);
        try {
            // Returns how many keys were deleted, which for this single key is 0 or 1.
            return redisApiService.del(key);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }


    @Throws(RedisOperationErrorTypeProvider.class)
    public Boolean expireAt(@Config RedisConfiguration configuration,
                                       @Connection RedisConnection connection, final String key, final long unixTime) {
        RedisAPIService redisAPIService = serviceFactory.getService(connection);
        try {
            // unixTime is an absolute expiry in seconds since the epoch; a reply of 1 means the
            // timeout was set, anything else gives false.
            return redisAPIService.expireAt(key,unixTime) == 1;
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public Map<String,String> getAllFromHash(@Config RedisConfiguration configuration,
                                         @Connection RedisConnection connection, final String key) {
        RedisAPIService redisAPIService = serviceFactory.getService(connection);
        try {
            // Unlike the other hash reads, the whole hash comes back as a map of String fields to
            // String values rather than raw bytes.
            return redisAPIService.hgetAll(key);
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public Boolean expire(@Config RedisConfiguration configuration,
                                         @Connection RedisConnection connection, final String key, final int seconds) {
        RedisAPIService redisAPIService = serviceFactory.getService(connection);
        try {
            // Sets a relative timeout in seconds; a reply of 1 gives true and any other reply
            // gives false.
            return redisAPIService.expire(key, seconds) == 1;
        } catch (InvalidRequestDataException e) {
            throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), RedisErrorType.INVALID_REQUEST_DATA, e);
        } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        }
    }

    @Throws(RedisOperationErrorTypeProvider.class)
    public Boolean publish(@Config RedisConfiguration configuration,
                            @Connection RedisConnection connection, final String channel, final String message) {
        // Publish uses its own exception set: connection failures map to CONNECTIVITY, while
        // failing to read the reply or to close the connection maps to UNKNOWN.
        RedisAPIService redisAPIService = serviceFactory.getService(connection);
        try {
            // Any reply of 1 or more gives true; a reply of 0 gives false.
            return redisAPIService.publish(channel, message).longValue() > 0;
        } catch (RedisConnectionException e) {
            throw new ModuleException(e.getMessage(), RedisErrorType.CONNECTIVITY, e);
        } catch (UnableToRetrieveResponseException | UnableToCloseConnection e) {
            // Unlike the other operations, a failure to read the reply here is reported as UNKNOWN
            // rather than as a connectivity error.
            throw new ModuleException(e.getMessage(), RedisErrorType.UNKNOWN, e);
        }
    }

}
