/*
 * Maps failures raised while publishing onto error types, with PUBLISHING given to the base class
 * as its own type. IOException, ShutdownSignalException and AlreadyClosedException all share one
 * ShutdownSignalResolver, which reads the broker's close reason.
 */
package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.internal.AbstractExceptionResolver;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

/**
 * Resolves exceptions raised while publishing: a missing entity gives EXCHANGE_NOT_FOUND, a lost connection CONNECTIVITY, anything else PUBLISHING.
 */
public class PublishExceptionResolver extends AbstractExceptionResolver {

  public PublishExceptionResolver() {
    super(AmqpError.PUBLISHING);
  }

  @Override
  public void registerResolvers() {
    // A 404 channel close, as for a missing exchange, becomes EXCHANGE_NOT_FOUND, a
    // connection-level close becomes CONNECTIVITY, and anything else becomes PUBLISHING.
    ShutdownSignalResolver resolver = new ShutdownSignalResolver(AmqpError.EXCHANGE_NOT_FOUND, AmqpError.PUBLISHING);
    registerResolver(IOException.class.getCanonicalName(), resolver);
    registerResolver(ShutdownSignalException.class.getCanonicalName(), resolver);
    registerResolver(AlreadyClosedException.class.getCanonicalName(), resolver);
  }
}
