package com.solace.connector.mulesoft.api;

/** Stand-in for the Solace connector's destination types. */
public enum SolaceDestinationType {
  QUEUE, TOPIC
}
