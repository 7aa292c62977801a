package org.mule.extension.salesforce.internal.operation.core;

import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.api.stream.PublishTopicRequest;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations that relate to working with Salesforce <A href=
 * "http://www.salesforce.com/us/developer/docs/api_streaming/Content/streaming_chapter.htm">Streaming</A>
 * push topic.
 *
 */
public class PublishTopicOperation {

  private final static Logger logger = LoggerFactory.getLogger(PublishTopicOperation.class);

  /**
   * Creates a PushTopic object in Salesforce. The topic name specified in the PushTopic object is the topic that a Streaming API
   * client subscribes to. Other fields in the PushTopic object specify information about the topic, such as the channel for the
   * topic, and the notifyForFields.
   *
   * For details about the Streaming API, see Introducing the Streaming API in the Salesforce REST API Developer's Guide.
   * 
   * @param publishTopicRequest PushTopic topic name, query, and description.
   * @param readTimeout Sets the maximum time to wait for a response from the target server.
   * @return A {@link Result}s.
   */
  @Throws({CoreOperationErrorTypeProvider.class})
  public Result publishTopic(@Connection SalesforceConnection connection,
                             @ParameterGroup(name = "Information") PublishTopicRequest publishTopicRequest,
                             @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    if (logger.isDebugEnabled()) {
      // The request is rendered through its own toString. SLF4J calls that only when debug is on,
      // so this guard adds little.
      logger.debug("Publish Topic operation was called with the following parameters: {}", publishTopicRequest);
    }
    // The request group is unpacked positionally as topic name, query, then description, and the
    // call depends on that order. No request headers are sent for this operation.
    return connection.getCoreService()
        .publishTopic(publishTopicRequest.getTopicName(), publishTopicRequest.getQuery(), publishTopicRequest.getDescription(),
                      readTimeout);
  }
}
