package org.mule.extension.redis.internal.service;

/**
 *  Represent something that must be stopped (closed, unsubscribed, etc..).
 */
public interface StopCallback {

  /**
   * Releases whatever the returned callback is tied to, such as a channel subscription.
   */
  void stop();
    
}
