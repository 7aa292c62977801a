package com.calralia.extensions.amqp.api.listener;

/**
 * Possible values for the recovery strategy when an acknowledge fails
 */
public enum RecoverStrategy {

  /**
   * Do not recover the message when the acknowledgement fails
   */
  NONE,

  /**
   * recover the message when the acknowledgement fails and don't requeue it
   */
  NO_REQUEUE,

  /**
   * recover the message when the acknowledgement fails and requeue it
   */
  REQUEUE

}
