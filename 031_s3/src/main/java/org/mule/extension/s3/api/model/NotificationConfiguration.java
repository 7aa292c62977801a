/*
 * Serializable bean holding the event names and key prefixes a bucket notification applies to.
 * Events are a Set, so each name appears once, while the prefix list keeps its order and any
 * duplicates.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Events and key prefixes a bucket notification applies to.
 */
public class NotificationConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  private Set<String> events;
  private List<String> objectPrefixes;

  public NotificationConfiguration() {}

  public Set<String> getEvents() {
    return events;
  }

  public void setEvents(Set<String> events) {
    this.events = events;
  }

  public List<String> getObjectPrefixes() {
    return objectPrefixes;
  }

  public void setObjectPrefixes(List<String> objectPrefixes) {
    this.objectPrefixes = objectPrefixes;
  }
}
