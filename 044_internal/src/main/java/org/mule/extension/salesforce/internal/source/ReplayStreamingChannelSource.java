/*
 * Declares the replay-capable listener for a streaming channel. It bundles the user parameters
 * (channel, replay option, optional replay id and resume flag) into SubscribeParams. The inherited
 * replay logic reads those params to pick the starting replay id, either from the object store or
 * from the option the user chose. The same params tell that logic whether to record processed and
 * failed event ids.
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
 * With DEFAULT_PRIMARY_NODE_ONLY, in a cluster the source runs on the primary node by default, so
 * only one node receives the channel's events.
 */
@Alias("replay-channel-listener")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = StreamingChannelMetadataResolver.class, keysResolver = StreamingChannelMetadataResolver.class)
@MediaType("*/*")
@ClusterSupport(SourceClusterSupport.DEFAULT_PRIMARY_NODE_ONLY)
public class ReplayStreamingChannelSource extends AbstractStreamingSourceWithReplay {

  /**
   * The channel to subscribe to.
   */
  @MetadataKeyId
  @Parameter
  private String streamingChannel;

  /**
   * Selects what kind of events the subscriber will listen for.
   */
  @Parameter
  @Summary("Determines what events the subscriber will receive")
  private ReplayOption replayOption;

  /**
   * Subscriber receives all events after the event specified by its replayId value
   */
  @Parameter
  @Optional
  @DisplayName("Replay Id")
  @Summary("Subscriber receives all events after the event specified by its replayId value")
  private String replayId;

  /**
   * Specifies if the processed eventId should be saved in the store.
   */
  @Parameter
  @DisplayName("Resume from the Last Replay Id")
  private boolean autoReplay;

  @Summary("In previous versions this parameter was used to specify the size of the event queue which which can lead to memory issues. "
      + "Now the messages are streamed and no buffering is needed.")
  @Parameter
  @DisplayName("The size (in bytes) of the event queue (Deprecated)")
  @Optional
  private Long bufferSizeInBytes;

  /**
   * The base source calls this to get its settings. The four-argument SubscribeParams constructor
   * marks the subscription as replay-enabled.
   */
  @Override
  protected SubscribeParams getSubscribeParams() {
    // A leading slash is added only when it is missing. For example, "data/Foo" becomes
    // "/data/Foo", while "/data/Foo" stays as it is. Unlike the topic listener, no "/topic" prefix
    // is inserted. streamingChannel must be set, since startsWith on null throws
    // NullPointerException.
    return new SubscribeParams(this.streamingChannel.startsWith("/") ? this.streamingChannel : "/" + this.streamingChannel,
                               replayId,
                               replayOption, autoReplay);
  }

}
