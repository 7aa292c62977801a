package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.ShutdownSignalException;

/**
 * Resolves a broker's closing of a channel or connection (found as the throwable or its cause) by its reply code: 404 gives
 * the not-found type, a connection (hard) error gives CONNECTIVITY, anything else the general type.
 */
public class ShutdownSignalResolver implements ExceptionResolver {

  private final AmqpError notFoundType;
  private final AmqpError generalType;

  public ShutdownSignalResolver(AmqpError notFoundType, AmqpError generalType) {
    this.notFoundType = notFoundType;
    this.generalType = generalType;
  }

  @Override
  public AmqpExtensionException resolveException(Throwable throwable) {
    Throwable signal = throwable instanceof ShutdownSignalException ? throwable : throwable.getCause();
    if (signal instanceof ShutdownSignalException) {
      ShutdownSignalException sse = (ShutdownSignalException) signal;
      if (sse.getReason() instanceof AMQP.Channel.Close
          && ((AMQP.Channel.Close) sse.getReason()).getReplyCode() == AMQP.NOT_FOUND) {
        return new AmqpExtensionException(((AMQP.Channel.Close) sse.getReason()).getReplyText(), notFoundType, throwable);
      }
      if (sse.isHardError()) {
        return new AmqpExtensionException(throwable.getMessage(), AmqpError.CONNECTIVITY, throwable);
      }
    }
    return new AmqpExtensionException(throwable.getMessage(), generalType, throwable);
  }
}
