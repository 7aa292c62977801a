/*
 * Holds the settings for one streaming subscription: the topic, an optional replay id and replay
 * option, and two flags that decide whether a stored replay position is used.
 */
package org.mule.extension.salesforce.internal.source;

import org.mule.extension.salesforce.api.stream.ReplayOption;

public class SubscribeParams {
    private String topic;
    private String replayId;
    private boolean automaticReplay;
    private ReplayOption replayOption;
    private final boolean resumeFromLastReplayOnly;

    /**
     * Topic-only subscription: the replay id and option are null and both flags are false, so no
     * object store is needed.
     */
    public SubscribeParams(String topic) {
        this(topic, null, null, false, false);
    }

    /**
     * The replay option comes before the automatic-replay flag here, unlike the field order.
     */
    public SubscribeParams(String topic, String replayId, ReplayOption replayOption, boolean automaticReplay, boolean resumeFromLastReplayOnly) {
        this.topic = topic;
        this.replayId = replayId;
        this.automaticReplay = automaticReplay;
        this.replayOption = replayOption;
        this.resumeFromLastReplayOnly = resumeFromLastReplayOnly;
    }

    public String getTopic() { return topic;}
    public String getReplayId() {return replayId;}
    public ReplayOption getReplayOption(){return this.replayOption;}
    public boolean isAutomaticReplay(){return this.automaticReplay;}
    public boolean isResumeFromLastReplayOnly() {return resumeFromLastReplayOnly;}
    // The object store is needed whenever a stored replay id may be read or written.
    public boolean isObjectStoreInteractionRequired() {return resumeFromLastReplayOnly || automaticReplay;}

}
