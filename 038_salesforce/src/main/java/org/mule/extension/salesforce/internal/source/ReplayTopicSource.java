/*
 * Defines a Mule message source that subscribes to a topic with replay support. It takes the topic
 * name, a replay option, an optional replay id and a resume-from-last flag, with metadata from the
 * topic resolver. getSubscribeParams maps the name under /topic and builds replay SubscribeParams.
 */
package org.mule.extension.salesforce.internal.source;

import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.datasense.TopicMetadataCategoryResolver;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;

@Alias("replay-topic")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = TopicMetadataCategoryResolver.class, keysResolver = TopicMetadataCategoryResolver.class)
@MediaType(ANY)
public class ReplayTopicSource extends AbstractStreamingSource {

    @MetadataKeyId
    @Parameter
    private String topic;

    @Parameter
    private ReplayOption replayOption;

    @Parameter
    @Optional
    @DisplayName("Replay Id")
    private String replayId;

    @Parameter
    @DisplayName("Resume from the Last Replay Id")
    private boolean autoReplay;

    @Override
    SubscribeParams getSubscribeParams() {
        // Joins with exactly one slash: "Orders" gives "/topic/Orders", and "/Orders" also gives
        // "/topic/Orders".
        String topicReference = topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic;
        // This source has no buffer-size parameter, so null is passed and withReplay is still set
        // true.
        return new SubscribeParams(topicReference, replayId, replayOption, autoReplay, null);
    }

}
