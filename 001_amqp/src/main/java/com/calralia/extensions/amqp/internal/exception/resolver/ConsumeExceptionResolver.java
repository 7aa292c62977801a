/*
 * Maps failures raised while consuming onto error types, with CONSUMING given to the base class as
 * its own type. IOException, ShutdownSignalException and AlreadyClosedException all share one
 * ShutdownSignalResolver, which reads the broker's close reason.
 */
package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.internal.AbstractExceptionResolver;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

/**
 * Resolves exceptions raised while consuming: a missing entity gives QUEUE_NOT_FOUND, a lost connection CONNECTIVITY, anything else CONSUMING.
 */
public class ConsumeExceptionResolver extends AbstractExceptionResolver {

  public ConsumeExceptionResolver() {
    super(AmqpError.CONSUMING);
  }

  @Override
  public void registerResolvers() {
    // A 404 channel close, as for a missing queue, becomes QUEUE_NOT_FOUND, a connection-level
    // close becomes CONNECTIVITY, and anything else becomes CONSUMING.
    ShutdownSignalResolver resolver = new ShutdownSignalResolver(AmqpError.QUEUE_NOT_FOUND, AmqpError.CONSUMING);
    registerResolver(IOException.class.getCanonicalName(), resolver);
    registerResolver(ShutdownSignalException.class.getCanonicalName(), resolver);
    registerResolver(AlreadyClosedException.class.getCanonicalName(), resolver);
  }
}
