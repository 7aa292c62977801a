package org.mule.extension.salesforce.api.stream;

import java.io.Serializable;
import java.util.List;

/**
 * An event pushed on a streaming channel: its payload and the users it goes to (all subscribers when empty).
 */
public class GenericStreamingEvent implements Serializable {

  private String payload;
  private List<String> userIds;

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }

  public List<String> getUserIds() {
    return userIds;
  }

  public void setUserIds(List<String> userIds) {
    this.userIds = userIds;
  }

  @Override
  public String toString() {
    return "GenericStreamingEvent{payload=" + payload + ", userIds=" + userIds + "}";
  }
}
