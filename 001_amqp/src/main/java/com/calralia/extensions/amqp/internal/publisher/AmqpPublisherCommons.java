/*
 * Static helpers for the publishing operations. One refuses to publish while the broker blocks the
 * connection. The other two merge a publisher config value with the matching per-operation value
 * from AmqpPublishParameters.
 */
package com.calralia.extensions.amqp.internal.publisher;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.config.AmqpConfig;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.publish.AmqpPublishParameters;

/**
 * Checks and settings shared by the operations that publish.
 */
public final class AmqpPublisherCommons {

  private AmqpPublisherCommons() {}

  /**
   * Reads the connection's blocked state once, at call time. A block that arrives after this check
   * is not caught here and fails with BROKER_BLOCKED.
   */
  public static void checkBrokerNotBlocked(AmqpTransactionalConnection connection) {
    if (connection.isBlockedByBroker()) {
      throw new AmqpExtensionException("The broker has blocked the connection, no message can be published",
                                       AmqpError.BROKER_BLOCKED);
    }
  }

  /**
   * The config value is the base and the operation's value is the override. A null override,
   * meaning an unset parameter, reaches resolveOverride unchanged.
   */
  public static boolean resolveRequestBrokerConfirms(AmqpConfig config, AmqpPublishParameters overrides) {
    return AmqpCommons.resolveOverride(config.getPublisherConfig().isRequestBrokerConfirms(),
                                       overrides.isRequestBrokerConfirms());
  }

  /**
   * Uses its own resolver rather than resolveOverride. A null result means no returned-message
   * exchange, which makes DefaultAmqpMessagePublisher fail on a returned message.
   */
  public static String resolvedReturnedMessageExchange(AmqpConfig config, AmqpPublishParameters overrides) {
    return AmqpCommons.resolveReturnedMessageExchange(config.getPublisherConfig().getReturnedMessageExchange(),
                                                      overrides.getReturnedMessageExchange());
  }
}
