package com.calralia.extensions.amqp.internal.connection.channel;

/**
 * Enumeration that represents the AMQP Connector transaction states.
 */
public enum TransactionStatus {

  /**
   * NONE is also reported when a thread has no status set.
   */
  NONE, STARTED;

}
