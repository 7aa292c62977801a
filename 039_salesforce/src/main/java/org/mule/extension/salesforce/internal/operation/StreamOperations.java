/*
 * Publishes Streaming API definitions and events through StreamService: push topics, streaming
 * channels, generic events on a channel and platform event messages. Each operation uses the
 * superclass execution builder, naming a StreamService method, optionally a mapper that converts
 * its result into the public Result type, and its arguments in the order given. Exceptions from
 * these operations are routed to StreamExceptionHandler.
 */
package org.mule.extension.salesforce.internal.operation;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.error.StreamOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PublishTopicRequest;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.PlatformEventMetadataCategory;
import org.mule.extension.salesforce.internal.error.StreamExceptionHandler;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.IterableDozerMapper;
import org.mule.extension.salesforce.internal.service.StreamService;
import org.mule.extension.salesforce.internal.service.StreamServiceImpl;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Combine Streaming API and Push Topic definition operations.
 *
 */
@OnException(StreamExceptionHandler.class)
public class StreamOperations
    extends SalesforceOperations<StreamService> {

  private ServiceFactory serviceFactory;

  /**
   * Registers StreamServiceImpl::new with the superclass as the source of the StreamService that
   * every execute call here references.
   */
  public StreamOperations() {
    super(StreamServiceImpl::new);
    this.serviceFactory = new ServiceFactory();
  }

  /**
   * Flattens the Information parameter group into four arguments: the topic name, query and
   * description from the request, then the API version of the current connection, so the version
   * comes from the connection and not from the request. A DozerMapper maps the service result to
   * Result.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public Result publishTopic(@Config SalesforceConfiguration config,
                             @Connection SOAPConnection connection,
                             @ParameterGroup(name = "Information") PublishTopicRequest publishTopicRequest) {
    return newExecutionBuilder(config, connection)
        .execute(StreamService::publishTopic, new DozerMapper<>(Result.class))
        .withParam(publishTopicRequest.getTopicName())
        .withParam(publishTopicRequest.getQuery())
        .withParam(publishTopicRequest.getDescription())
        .withParam(connection.getApiVersion());
  }

  /**
   * channelName is required, while ownerId and description are optional and passed on as they
   * arrive, null when unset. The outcome is mapped to Result, as in publishTopic.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public Result publishStreamingChannel(@Config SalesforceConfiguration config, @Connection SOAPConnection connection,
                                        String channelName, @Optional String ownerId, @Optional String description) {
    return newExecutionBuilder(config, connection)
        .execute(StreamService::publishStreamingChannel, new DozerMapper<>(Result.class))
        .withParam(channelName)
        .withParam(ownerId)
        .withParam(description);
  }

  /**
   * No mapper is given, so the PushEventResult list returned by StreamService::pushGenericEvent is
   * handed back as it is. The events are pushed to the channel identified by channelId.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public List<PushEventResult> pushGenericEvent(@Config SalesforceConfiguration config,
                                                @Connection SOAPConnection connection,
                                                List<GenericStreamingEvent> events,
                                                String channelId) {
    return newExecutionBuilder(config, connection)
        .execute(StreamService::pushGenericEvent)
        .withParam(events)
        .withParam(channelId);
  }

  /**
   * PlatformEventMetadataCategory acts both as the key resolver for the event name and as the type
   * resolver for the message body, so the message's expected shape follows the chosen event.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public List<Result> publishPlatformEventMessage(@Config SalesforceConfiguration config,
                                                  @Connection SOAPConnection connection,
                                                  @DisplayName("Platform Event name") @MetadataKeyId(PlatformEventMetadataCategory.class) String platformEventName,
                                                  @DisplayName("Platform Event Message") @Content(primary = true) @TypeResolver(PlatformEventMetadataCategory.class) Map<String, Object> platformEventMessage,
                                                  @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    // IterableDozerMapper maps each element of the service's result to a Result. The request
    // headers are handed over as the RequestHeaders object itself, without the
    // OperationUtil::prepareHeaders step that the search operations apply.
    return newExecutionBuilder(config, connection)
        .execute(StreamService::publishPlatformEventMessage, new IterableDozerMapper<>(Result.class))
        .withParam(platformEventName)
        .withParam(platformEventMessage)
        .withParam(requestHeaders);
  }
}
