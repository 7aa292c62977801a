/*
 * Holds one subscription's settings, fixed once built because the class has no setters. The
 * one-argument constructor gives a plain subscription with no replay data and withReplay false.
 * The four-argument constructor sets withReplay to true.
 */
package org.mule.extension.salesforce.internal.source;

import org.mule.extension.salesforce.api.stream.ReplayOption;

public class SubscribeParams {

  private String topic;
  private String replayId;
  private boolean automaticReplay;
  private ReplayOption replayOption;
  private boolean withReplay;

  public SubscribeParams(String topic) {
    this(topic, null, null, false, false);
  }

  public SubscribeParams(String topic, String replayId, ReplayOption replayOption, boolean automaticReplay) {
    this(topic, replayId, replayOption, automaticReplay, true);
  }

  private SubscribeParams(String topic, String replayId, ReplayOption replayOption, boolean automaticReplay,
                          boolean withReplay) {
    this.topic = topic;
    this.replayId = replayId;
    this.automaticReplay = automaticReplay;
    this.replayOption = replayOption;
    this.withReplay = withReplay;
  }

  public String getTopic() {
    return topic;
  }

  public String getReplayId() {
    return replayId;
  }

  public ReplayOption getReplayOption() {
    return replayOption;
  }

  /**
   * The replay source checks this before using the object store to resume and to skip event ids
   * already processed.
   */
  public boolean isAutomaticReplay() {
    return automaticReplay;
  }

  public boolean isWithReplay() {
    return withReplay;
  }

}
