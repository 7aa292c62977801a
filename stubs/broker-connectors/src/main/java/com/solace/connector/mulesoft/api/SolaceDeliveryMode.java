package com.solace.connector.mulesoft.api;

/** Stand-in for the Solace connector's delivery modes. */
public enum SolaceDeliveryMode {
  PERSISTENT, DIRECT
}
