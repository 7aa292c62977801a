package org.mule.runtime.extension.api.runtime.parameter;

/** Stand-in: whether an outgoing message carries the event's correlation id. */
public enum OutboundCorrelationStrategy {
  AUTO, ALWAYS, NEVER
}
