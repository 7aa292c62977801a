/*
 * Pairs each replay choice with the fixed string getValue returns: "0", "-1" or "-2".
 */
package org.mule.extension.salesforce.internal.service.streaming.generic;

public enum ReplayOption {

  FROM_REPLAY_ID("0"), ONLY_NEW("-1"), ALL("-2");

  private String value;

  ReplayOption(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }
}
