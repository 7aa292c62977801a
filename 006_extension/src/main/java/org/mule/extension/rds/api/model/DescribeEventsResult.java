/*
 * Serializable marker plus event list, both null until set; serializing requires the list
 * implementation itself to be serializable.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * The events found, all pages merged.
 */
public class DescribeEventsResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private String marker;
  private List<Event> events;

  public String getMarker() {
    return marker;
  }

  public void setMarker(String marker) {
    this.marker = marker;
  }

  public List<Event> getEvents() {
    return events;
  }

  public void setEvents(List<Event> events) {
    this.events = events;
  }
}
