/*
 * Defines a Mule message source that subscribes to a topic without replay, taking the topic name
 * as its only parameter, with metadata from the topic resolver. getSubscribeParams maps the name
 * under /topic and returns plain SubscribeParams with withReplay false.
 */
package org.mule.extension.salesforce.internal.source;

import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import org.mule.extension.salesforce.internal.datasense.TopicMetadataCategoryResolver;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;

@Alias("subscribe-topic")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = TopicMetadataCategoryResolver.class, keysResolver = TopicMetadataCategoryResolver.class)
@MediaType(ANY)
public class SubscribeTopicSource extends AbstractStreamingSource {

    @MetadataKeyId
    @Parameter
    private String topic;

    @Override
    SubscribeParams getSubscribeParams() {
        // Joins with exactly one slash, so "Leads" and "/Leads" both yield "/topic/Leads".
        String topicName = topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic;
        return new SubscribeParams(topicName);
    }
}
