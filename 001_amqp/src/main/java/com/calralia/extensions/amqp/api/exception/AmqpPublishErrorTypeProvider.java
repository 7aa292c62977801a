/*
 * Lists the eight error types a publish operation may raise. TIMEOUT, QUEUE_NOT_FOUND, CONSUMING
 * and the ack, reject and requeue types are left out.
 */
package com.calralia.extensions.amqp.api.exception;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * {@link ErrorTypeProvider} implementation which expose the errors a publish operation can have.
 */
public class AmqpPublishErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // The unmodifiable view keeps callers from changing the declared set, and the HashSet would
    // drop any type listed twice.
    return Collections.unmodifiableSet(new HashSet<>(
        Arrays.asList(AmqpError.PUBLISHING, AmqpError.EXCHANGE_NOT_FOUND, AmqpError.CREATION_NOT_ALLOWED,
                      AmqpError.UNROUTABLE_MESSAGE, AmqpError.NOT_CONFIRMED, AmqpError.BROKER_BLOCKED,
                      AmqpError.NO_CHANNEL_AVAILABLE, AmqpError.CONNECTIVITY)));
  }
}
