package org.mule.extension.salesforce.api.stream;

/**
 * An enum that describes types of replay options.
 *
 */
public enum ReplayOption {

  /**
   * Subscribe from a specific replay ID.
   */
  FROM_REPLAY_ID("0"),

  /**
   * Subscribe from the latest events.
   */
  ONLY_NEW("-1"),

  /**
   * Subscribe from all stored events.
   */
  ALL("-2");

  /**
   * The replay marker as a string, so it can be passed on unchanged wherever a replay ID string is
   * expected.
   */
  private String value;

  ReplayOption(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
