package org.mule.extension.salesforce.internal.operation.core;

import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations that relate to working with Salesforce <A href=
 * "http://www.salesforce.com/us/developer/docs/api_streaming/Content/streaming_chapter.htm">Streaming</A>
 * channels.
 *
 */
public class PublishStreamingChannelOperation {

  private final static Logger logger = LoggerFactory.getLogger(PublishStreamingChannelOperation.class);

  /**
   * Creates a PushTopicChannel object in Salesforce. A channel in the Streaming API framework represents a user-defined topic.
   * Note that the channel names must be unique.
   *
   * We can leave the Salesforce attributes, which are optional, blank in this instance.
   *
   * 
   * @param channelName Salesforce <A href=
   *        "http://www.salesforce.com/us/developer/docs/api_streaming/Content/streaming_topics.htm#push_topic_fields">
   *        standard fields</A> or custom fields with values on the inserted channel object; this request must not contain any null
   *        values. Use Name and Query as combined values.
   * @param ownerId Optional id of the channel owner.
   * @param description Optional description of the channel.
   * @param readTimeout Sets the maximum time to wait for a response from the target server.
   * @return A {@link Result}s.
   */
  @Throws({CoreOperationErrorTypeProvider.class})
  public Result publishStreamingChannel(@Connection SalesforceConnection connection,
                                        @DisplayName("Channel name") String channelName,
                                        @Optional String ownerId,
                                        @Optional String description,
                                        @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // The guard saves little here. All three arguments are plain strings, and SLF4J formats the
    // message only when debug is enabled.
    if (logger.isDebugEnabled()) {
      logger.debug(
                   "Publish Streaming Channel operation was called with the following channel name: {}; ownerId: {} and description: {}",
                   channelName, ownerId, description);
    }
    // ownerId and description are optional, so they may reach the core service as null. This
    // method does not check channelName for uniqueness or emptiness. Unlike most operations in
    // this package, this one takes no request headers and sends none.
    return connection.getCoreService().publishStreamingChannel(channelName, ownerId, description, readTimeout);
  }
}
