/*
 * Defines a Mule message source that subscribes to a streaming channel without replay. Its only
 * parameter is the channel name, with metadata keys and output from the streaming-channel
 * resolver. getSubscribeParams normalizes the name and builds plain SubscribeParams.
 */
package org.mule.extension.salesforce.internal.source;

import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import org.mule.extension.salesforce.internal.datasense.StreamingChannelMetadataCategoryResolver;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;

@Alias("subscribe-channel")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = StreamingChannelMetadataCategoryResolver.class,
    keysResolver = StreamingChannelMetadataCategoryResolver.class)
@MediaType(ANY)
public class SubscribeStreamingChannelSource extends AbstractStreamingSource {

    @MetadataKeyId
    @Parameter
    private String streamingChannel;

    @Override
    SubscribeParams getSubscribeParams() {
        // Prefixes a slash only when missing, so "alerts" becomes "/alerts".
        String channelName = streamingChannel.startsWith("/") ? streamingChannel : "/" + streamingChannel;
        // Uses the one-argument constructor, so withReplay is false and the buffer size is 0.
        return new SubscribeParams(channelName);
    }
}
