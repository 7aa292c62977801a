/*
 * Holds the settings for one subscription: the target path, the replay settings, an optional
 * event-queue byte size and a callback set after construction. The one-argument constructor marks
 * a plain subscription, with withReplay false and buffer size 0. The five-argument one marks a
 * replay subscription and stores the buffer size as given, possibly null.
 */
package org.mule.extension.salesforce.internal.source;

import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

public class SubscribeParams {
    private String topic;
    /**
     * Neither constructor sets this, so it stays null until setCallback is called.
     */
    private SourceCallback callback;
    private String replayId;
    private boolean automaticReplay;
    private ReplayOption replayOption;
    private Long bufferSizeInBytes;
    /**
     * Records which constructor built the object, telling replay subscriptions from plain ones.
     */
    private boolean withReplay;

    public SubscribeParams(String topic) {
        this.topic = topic;
        withReplay = false;
        // Replay id, option and automatic replay keep their defaults here: null, null and false.
        bufferSizeInBytes = 0L;
    }

    public SubscribeParams(String topic, String replayId, ReplayOption replayOption, boolean automaticReplay,
                           Long bufferSizeInBytes) {
        this.topic = topic;
        this.replayId = replayId;
        this.automaticReplay = automaticReplay;
        this.bufferSizeInBytes = bufferSizeInBytes;
        this.replayOption = replayOption;
        this.withReplay = true;
    }

    public String getTopic() {
        return topic;
    }

    public String getReplayId() {
        return replayId;
    }

    public SourceCallback getCallback() {
        return callback;
    }

    public void setCallback(SourceCallback callback) {
        this.callback = callback;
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
