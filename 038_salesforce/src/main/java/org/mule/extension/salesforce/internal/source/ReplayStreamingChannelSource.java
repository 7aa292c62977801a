/*
 * Defines a Mule message source that subscribes to a streaming channel with replay support. It
 * takes the channel name, a replay option, an optional replay id, a resume-from-last flag and an
 * optional event-queue byte size as user parameters. Metadata keys and output types come from the
 * streaming-channel resolver. getSubscribeParams, overriding the base source's hook, turns these
 * into SubscribeParams through the replay constructor, so withReplay is true.
 */
package org.mule.extension.salesforce.internal.source;

import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.datasense.StreamingChannelMetadataCategoryResolver;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;

@Alias("replay-channel")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = StreamingChannelMetadataCategoryResolver.class,
    keysResolver = StreamingChannelMetadataCategoryResolver.class)
@MediaType(ANY)
public class ReplayStreamingChannelSource extends AbstractStreamingSource {
    @MetadataKeyId
    @Parameter
    private String streamingChannel;

    @Parameter
    private ReplayOption replayOption;

    @Parameter
    @Optional
    @DisplayName("Replay Id")
    private String replayId;

    @Parameter
    @DisplayName("Resume from the Last Replay Id")
    private boolean autoReplay;

    /**
     * Optional, so it is null when unset; it reaches SubscribeParams unchanged.
     */
    @Parameter
    @DisplayName("The size (in bytes) of the event queue")
    @Optional
    private Long bufferSizeInBytes;

    @Override
    SubscribeParams getSubscribeParams() {
        // Adds a leading slash only when missing: "myChannel" becomes "/myChannel" and
        // "/myChannel" is kept as is.
        String channelReference = streamingChannel.startsWith("/") ? streamingChannel : "/" + streamingChannel;
        // Unlike the plain constructor, which stores 0, this one keeps the buffer size as given,
        // including null.
        return new SubscribeParams(channelReference, replayId, replayOption, autoReplay, bufferSizeInBytes);
    }

}
