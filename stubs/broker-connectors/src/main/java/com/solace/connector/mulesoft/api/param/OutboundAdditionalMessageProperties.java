package com.solace.connector.mulesoft.api.param;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Solace connector's extra properties of a published message. */
public class OutboundAdditionalMessageProperties {

  private final Map<String, Object> userProperties = new HashMap<>();

  public Map<String, Object> getUserProperties() {
    return userProperties;
  }
}
