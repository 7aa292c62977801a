/*
 * A handle whose stop method ends a channel subscription.
 */
package org.mule.extension.redis.internal.service;

public interface ChannelSubscription {

  void stop();
}
