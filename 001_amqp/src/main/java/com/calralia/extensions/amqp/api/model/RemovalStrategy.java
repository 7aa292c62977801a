/*
 * Maps each removal strategy to a durable and an autoDelete flag; no constant sets both, and
 * SHUTDOWN sets neither.
 */
package com.calralia.extensions.amqp.api.model;

public enum RemovalStrategy {

  EXPLICIT(true, false),
  SHUTDOWN(false, false),
  UNUSED(false, true);

  private boolean durable;
  private boolean autoDelete;

  RemovalStrategy(boolean durable, boolean autoDelete) {
    this.durable = durable;
    this.autoDelete = autoDelete;
  }

  public boolean isDurable() {
    return durable;
  }

  public boolean isAutoDelete() {
    return autoDelete;
  }

}
