package org.mule.extension.redis.internal.service;

import redis.clients.jedis.BinaryJedisPubSub;

/**
 * Defines mandatory methods to be invoked on both type cluster clients.
 */
public interface RedisClientAdapter {

  /**
   * This method is invoked to subscribe to the specified channel patterns listening with the specified binary-listener.
   * 
   * @param jedisPubSub the listener used to receive the new published messages.
   * @param patterns the channel patterns to listen messages from.
   */
  void psubscribe(BinaryJedisPubSub jedisPubSub, byte[][] patterns);

  /**
   * Closes the client and/or connections to redis depending on the type of cluster being used.
   */
  void close();

}
