/*
 * Holds the subscription settings a source hands to the streaming base classes. It has no setters,
 * and its two public constructors differ only in the withReplay flag they pass to the private one.
 */
package org.mule.extension.salesforce.internal.source;

import org.mule.extension.salesforce.api.stream.ReplayOption;

public class SubscribeParams {

  private String topic;
  private String replayId;
  private boolean automaticReplay;
  private Long bufferSizeInBytes;
  private ReplayOption replayOption;
  private boolean withReplay;

  /**
   * Non-replay form: no replayId or option, automatic replay off, a buffer size of 0 and
   * withReplay false.
   */
  public SubscribeParams(String topic) {
    this(topic, null, null, false, 0L, false);
  }

  /**
   * Replay form used by both replay listeners. withReplay is always true here, and
   * bufferSizeInBytes may be null, as the topic listener passes it.
   */
  public SubscribeParams(String topic, String replayId, ReplayOption replayOption, boolean automaticReplay,
                         Long bufferSizeInBytes) {
    this(topic, replayId, replayOption, automaticReplay, bufferSizeInBytes, true);
  }

  private SubscribeParams(String topic, String replayId, ReplayOption replayOption, boolean automaticReplay,
                          Long bufferSizeInBytes, boolean withReplay) {
    this.topic = topic;
    this.replayId = replayId;
    this.automaticReplay = automaticReplay;
    this.bufferSizeInBytes = bufferSizeInBytes;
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

  public boolean isAutomaticReplay() {
    return automaticReplay;
  }

  public Long getBufferSizeInBytes() {
    return bufferSizeInBytes;
  }

  public boolean isWithReplay() {
    return withReplay;
  }
}
