package com.calralia.extensions.amqp.internal.exception.resolver;

import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;

/**
 * Turns a throwable into the extension's exception with a matching error type.
 */
public interface ExceptionResolver {

  AmqpExtensionException resolveException(Throwable throwable);
}
