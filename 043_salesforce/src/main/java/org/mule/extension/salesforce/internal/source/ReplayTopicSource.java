/*
 * Exposes a replay-capable listener on a named topic. It builds SubscribeParams for the replay
 * base class from the topic, the replay option, the optional replayId and the automatic-replay
 * flag. No event queue size is offered, so null is passed for it.
 */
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
 * Salesforce source that retrieves events from a topic, with replay support.
 */
@Alias("replay-topic-listener")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = TopicMetadataResolver.class, keysResolver = TopicMetadataResolver.class)
@MediaType("*/*")
@ClusterSupport(SourceClusterSupport.DEFAULT_PRIMARY_NODE_ONLY)
public class ReplayTopicSource extends AbstractStreamingSourceWithReplay {

  @MetadataKeyId
  @Parameter
  private String topic;

  @Parameter
  @Summary("Specifies what kind of events the subscriber will receive")
  private ReplayOption replayOption;

  /**
   * Read only when replayOption is FROM_REPLAY_ID. The base class accepts a String or Integer
   * result that parses to a long of at least -2 and rejects anything else.
   */
  @Parameter
  @Optional
  @DisplayName("Replay Id")
  @Summary("Subscriber receives all events after the event specified by its replayId value")
  private String replayId;

  @Parameter
  @DisplayName("Resume from the Last Replay Id")
  private boolean autoReplay;

  @Override
  protected SubscribeParams getSubscribeParams() {
    // The topic is placed under /topic with exactly one separator, so both Account and /Account
    // become /topic/Account.
    return new SubscribeParams(topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic, replayId, replayOption, autoReplay, null);
  }

}
