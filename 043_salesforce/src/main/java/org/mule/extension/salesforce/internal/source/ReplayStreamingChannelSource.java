/*
 * Exposes a replay-capable listener on a custom streaming channel. Its user parameters are packed
 * into SubscribeParams, which the replay base class reads to choose the starting replayId and to
 * decide whether automatic replay skips events it already processed. The channel name is
 * normalized to start with a slash. Unlike the topic listener, this one also passes the event
 * queue size through.
 */
package org.mule.extension.salesforce.internal.source;

import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.metadata.StreamingChannelMetadataResolver;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.source.ClusterSupport;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.annotation.source.SourceClusterSupport;

/**
 * Salesforce source that retrieves generic events from a custom streaming channel, with replay support.
 */
@Alias("replay-channel-listener")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = StreamingChannelMetadataResolver.class, keysResolver = StreamingChannelMetadataResolver.class)
@MediaType("*/*")
@ClusterSupport(SourceClusterSupport.DEFAULT_PRIMARY_NODE_ONLY)
public class ReplayStreamingChannelSource extends AbstractStreamingSourceWithReplay {

  @MetadataKeyId
  @Parameter
  private String streamingChannel;

  @Parameter
  @Summary("Determines what events the subscriber will receive")
  private ReplayOption replayOption;

  @Parameter
  @Optional
  @DisplayName("Replay Id")
  @Summary("Subscriber receives all events after the event specified by its replayId value")
  private String replayId;

  /**
   * When true, the base class resumes from the stored lowest failed replayId minus one, or else
   * from the highest processed one. It falls back to replayOption only if nothing is stored.
   */
  @Parameter
  @DisplayName("Resume from the Last Replay Id")
  private boolean autoReplay;

  @Parameter
  @DisplayName("The size (in bytes) of the event queue")
  @Optional
  private Long bufferSizeInBytes;

  @Override
  protected SubscribeParams getSubscribeParams() {

    // For example, u/Notifications is passed as /u/Notifications, while /u/Notifications is kept
    // as is. A missing bufferSizeInBytes stays null.
    return new SubscribeParams(streamingChannel.startsWith("/") ? streamingChannel : "/" + streamingChannel, replayId,
                               replayOption, autoReplay, bufferSizeInBytes);
  }


}
