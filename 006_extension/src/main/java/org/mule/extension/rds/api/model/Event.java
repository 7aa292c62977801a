/*
 * Serializable bean of one event's source, message, categories and time. Every field is null until
 * set and is stored as given.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An event of an RDS resource.
 */
public class Event implements Serializable {

  private static final long serialVersionUID = 1L;

  private String sourceIdentifier;
  private String sourceType;
  private String message;
  /**
   * The setter keeps the caller's list itself, and serializing the event requires that list to be
   * serializable.
   */
  private List<String> eventCategories;
  /**
   * The Date is shared, not copied, so a change made through the getter or to the original object
   * alters this event.
   */
  private Date date;
  private String sourceArn;

  public String getSourceIdentifier() {
    return sourceIdentifier;
  }

  public void setSourceIdentifier(String sourceIdentifier) {
    this.sourceIdentifier = sourceIdentifier;
  }

  public String getSourceType() {
    return sourceType;
  }

  public void setSourceType(String sourceType) {
    this.sourceType = sourceType;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public List<String> getEventCategories() {
    return eventCategories;
  }

  public void setEventCategories(List<String> eventCategories) {
    this.eventCategories = eventCategories;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public String getSourceArn() {
    return sourceArn;
  }

  public void setSourceArn(String sourceArn) {
    this.sourceArn = sourceArn;
  }
}
