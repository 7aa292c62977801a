package com.solace.connector.mulesoft.api;

/** Stand-in for the Solace connector's types of a published message. */
public enum SolaceOutboundMessageType {
  TEXT, BYTES, DYNAMIC
}
