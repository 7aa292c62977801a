package org.mule.extension.salesforce.internal.source;

import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.metadata.TopicMetadataResolver;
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
 * This class handles streaming message from CometD topic.
 *
 */
@Alias("replay-topic-listener")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = TopicMetadataResolver.class, keysResolver = TopicMetadataResolver.class)
@MediaType("*/*")
@ClusterSupport(SourceClusterSupport.DEFAULT_PRIMARY_NODE_ONLY)
public class ReplayTopicSource extends AbstractStreamingSourceWithReplay {

  /**
   * The channel to subscribe to.
   */
  @MetadataKeyId
  @Parameter
  private String topic;

  /**
   * Selects what kind of events the subscriber will listen for.
   */
  @Parameter
  @Summary("Specifies what kind of events the subscriber will receive")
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

  /**
   * When autoReplay is true, a stored replayId overrides replayOption and replayId at start.
   */
  @Override
  protected SubscribeParams getSubscribeParams() {
    // "/topic" is always prepended: "Acc" and "/Acc" both give "/topic/Acc", but "/topic/Acc"
    // gives "/topic/topic/Acc".
    return new SubscribeParams(this.topic.startsWith("/") ? "/topic" + this.topic : "/topic/" + this.topic,
                               replayId,
                               replayOption,
                               autoReplay);
  }
}
