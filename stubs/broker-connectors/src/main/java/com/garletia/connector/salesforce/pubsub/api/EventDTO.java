package com.garletia.connector.salesforce.pubsub.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Salesforce Pub/Sub connector's received event: its fields by name. */
public class EventDTO extends LinkedHashMap<String, Object> {

  public EventDTO(Map<String, ?> fields) {
    super(fields);
  }
}
