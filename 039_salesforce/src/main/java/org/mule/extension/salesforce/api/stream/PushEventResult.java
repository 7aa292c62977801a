/*
 * Plain mutable holder for one push result: a fan-out count and a map of string keys to online
 * flags, filled through its setters by the JSON reader in PushEventRestClient.
 */
package org.mule.extension.salesforce.api.stream;

import java.util.Map;

/**
 * Result of Push Topic Events
 *
 */
public class PushEventResult {

  private int fanoutCount;
  /**
   * Stays null until a setter or the JSON reader assigns it.
   */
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
