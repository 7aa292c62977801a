/*
 * Defines the extension's error types. Only CONNECTIVITY has a parent, the platform's
 * CONNECTIVITY, so handlers for the generic connectivity error also catch it; every other type has
 * none.
 */
package com.calralia.extensions.amqp.api.exception;

import static java.util.Optional.ofNullable;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

/**
 * The error types of the AMQP extension.
 */
public enum AmqpError implements ErrorTypeDefinition<AmqpError> {

  CONNECTIVITY(MuleErrors.CONNECTIVITY),

  TIMEOUT,

  NO_CHANNEL_AVAILABLE,

  BROKER_BLOCKED,

  QUEUE_NOT_FOUND,

  EXCHANGE_NOT_FOUND,

  CREATION_NOT_ALLOWED,

  UNROUTABLE_MESSAGE,

  NOT_CONFIRMED,

  PUBLISHING,

  CONSUMING,

  ACKING,

  DELIVER_TAG_NOT_FOUND,

  REJECTING,

  REQUEUE;

  private final ErrorTypeDefinition<? extends Enum<?>> parent;

  /**
   * Constants without an argument pass null, which getParent turns into an empty Optional.
   */
  AmqpError() {
    this(null);
  }

  AmqpError(ErrorTypeDefinition<? extends Enum<?>> parent) {
    this.parent = parent;
  }

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return ofNullable(parent);
  }
}
