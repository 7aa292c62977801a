package com.calralia.extensions.amqp.api.model;

/**
 * The type of the exchange: DIRECT, TOPIC, FANOUT or HEADERS
 */
public enum ExchangeType {
  /**
   * These correspond to the AMQP exchange types direct, topic, fanout and headers.
   */
  DIRECT, TOPIC, FANOUT, HEADERS
}
