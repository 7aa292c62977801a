/*
 * Holds one element of the push response array, a fanoutCount plus a userOnlineStatus map of
 * Boolean flags, filled by Jackson through the setters in PushEventRestClient.jsonToPushResult.
 */
package org.mule.extension.salesforce.internal.service.streaming.generic;

import java.util.Map;

public class PushEventResult {

  private int fanoutCount;
  private Map<String, Boolean> userOnlineStatus;

  public int getFanoutCount() {
    return fanoutCount;
  }

  public void setFanoutCount(int fanoutCount) {
    this.fanoutCount = fanoutCount;
  }

  public Map<String, Boolean> getUserOnlineStatus() {
    return userOnlineStatus;
  }

  public void setUserOnlineStatus(Map<String, Boolean> userOnlineStatus) {
    this.userOnlineStatus = userOnlineStatus;
  }
}
