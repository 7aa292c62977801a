/*
 * Exposes a plain listener on a custom streaming channel with no replay support. It extends the
 * non-replay base class and hands it SubscribeParams carrying only the channel name, so replay
 * option, replayId and automatic replay stay unset.
 */
package org.mule.extension.salesforce.internal.source;

import org.mule.extension.salesforce.internal.metadata.StreamingChannelMetadataResolver;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.ClusterSupport;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.annotation.source.SourceClusterSupport;

/**
 * Salesforce source that retrieves generic events from a custom streaming channel.
 */
@Alias("subscribe-channel-listener")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = StreamingChannelMetadataResolver.class, keysResolver = StreamingChannelMetadataResolver.class)
@MediaType("*/*")
@ClusterSupport(SourceClusterSupport.DEFAULT_PRIMARY_NODE_ONLY)
public class SubscribeStreamingChannelSource extends AbstractStreamingSource {

  @MetadataKeyId
  @Parameter
  private String streamingChannel;

  @Override
  protected SubscribeParams getSubscribeParams() {

    // Adds a leading slash when it is missing, so Events and /Events both become /Events, the same
    // rule the replay channel listener uses.
    String channelName = streamingChannel.startsWith("/") ? streamingChannel : "/" + streamingChannel;
    // The one-argument constructor sets withReplay to false and the buffer size to zero.
    return new SubscribeParams(channelName);
  }

}
