/*
 * Defines a streaming message source for a named topic; the base class handles the subscription
 * and asks this class only for its parameters, which are built from the configured topic.
 */
package org.mule.extension.salesforce.internal.source;

import org.mule.extension.salesforce.internal.metadata.TopicMetadataResolver;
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
 * In a cluster the listener runs only on the primary node by default, and its output metadata and
 * topic keys come from the topic resolver.
 */
@Alias("subscribe-topic-listener")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = TopicMetadataResolver.class, keysResolver = TopicMetadataResolver.class)
@MediaType("*/*")
@ClusterSupport(SourceClusterSupport.DEFAULT_PRIMARY_NODE_ONLY)
public class SubscribeTopicSource extends AbstractStreamingSource {

  /**
   * Topic to be subscribed
   */
  @MetadataKeyId
  @Parameter
  private String topic;

  @Override
  protected SubscribeParams getSubscribeParams() {
    // A leading slash is added only when missing, so "orders" and "/orders" both become
    // "/topic/orders".
    String topicName = "/topic" + (topic.startsWith("/") ? topic : "/" + topic);
    return new SubscribeParams(topicName);
  }
}
