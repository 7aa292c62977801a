/*
 * Exposes Salesforce streaming actions as Mule operations: creating a push topic, creating a
 * streaming channel, pushing generic events to a channel, and publishing platform event messages.
 * Each operation obtains a builder from newExecutionBuilderFactory, which turns service exceptions
 * into SalesforceErrorType values. It then passes the builder a lambda calling the matching
 * StreamService method and binds the lambda's arguments with withParam in declaration order. Dozer
 * mappers copy the SaveResult values returned by the service into the API Result type, while
 * pushGenericEvent returns the service's list unchanged.
 */
package org.mule.extension.salesforce.internal.operation;

import com.sforce.soap.partner.SaveResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.mule.commons.atlantic.execution.builder.factory.InstanceExecutionBuilderFactory;
import org.mule.commons.atlantic.lambda.function.PentaFunction;
import org.mule.commons.atlantic.lambda.function.TetraFunction;
import org.mule.commons.atlantic.lambda.function.TriFunction;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PublishTopicRequest;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.PlatformEventMetadataCategory;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.StreamOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.mapping.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.IterableDozerMapper;
import org.mule.extension.salesforce.internal.service.StreamService;
import org.mule.extension.salesforce.internal.service.StreamServiceImpl;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Stream operations
 */
public class StreamOperations
    extends SalesforceOperations<StreamService> {

  /**
   * Registers the failure mappings used by every stream operation.
   * UnableToRetrieveResponseException becomes INVALID_RESPONSE, IOException and any other
   * Exception become UNKNOWN, and send failures and invalid sessions become CONNECTIVITY. Unlike
   * SearchOperations, no UnexpectedErrorFault mapping is registered.
   */
  @Override
  protected InstanceExecutionBuilderFactory<StreamService, Object> newExecutionBuilderFactory(
                                                                                              SalesforceConfiguration config,
                                                                                              SOAPConnection connection) {
    return super.newExecutionBuilder(config, connection)
        .withExceptionHandler(InvalidRequestDataException.class,
                              e -> {
                                // Keeps the original exception as the cause, so the details of the
                                // rejected request data stay attached.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
                              })
        .withExceptionHandler(IOException.class,
                              e -> {
                                // An IOException gets UNKNOWN with its cause attached, the same
                                // outcome the catch-all Exception handler below produces.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.UNKNOWN, e);
                              })
        .withExceptionHandler(UnableToSendRequestException.class,
                              e -> {
                                // The original exception is not chained; a new ConnectionException
                                // carries only its message.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY,
                                                          new ConnectionException(e.getMessage()));
                              })
        .withExceptionHandler(InvalidSessionException.class,
                              e -> {
                                // Mapped the same way as a send failure, with only the message
                                // kept.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY,
                                                          new ConnectionException(e.getMessage()));
                              })
        .withExceptionHandler(UnableToRetrieveResponseException.class,
                              e -> {
                                // Keeps the original exception as the cause under
                                // INVALID_RESPONSE.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_RESPONSE, e);
                              })
        .withExceptionHandler(Exception.class,
                              e -> {
                                // Exception.class is a supertype of every type mapped above, so
                                // this handler covers any failure they do not name.
                                throw new ModuleException(e.getMessage(), SalesforceErrorType.UNKNOWN, e);
                              })
        ;
  }

  /**
   * Hands the base class a constructor reference to StreamServiceImpl, which supplies the
   * StreamService passed first to each execute lambda.
   */
  public StreamOperations() {
    super(StreamServiceImpl::new);
  }

  /**
   * Creates a push topic. The request group supplies the name, query and description, while the
   * API version comes from the connection, not from the caller, and is bound last as the lambda's
   * Double argument. DozerMapper copies the returned SaveResult into Result.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public Result publishTopic(@Config SalesforceConfiguration config,
                             @Connection SOAPConnection connection,
                             @ParameterGroup(name = "Information") PublishTopicRequest publishTopicRequest) {

    return newExecutionBuilderFactory(config, connection)
        .execute((PentaFunction<StreamService, String, String, String, Double, SaveResult>) (service, topicName, query,
                                                                                             description,
                                                                                             version) -> service
                                                                                                 .publishTopic(topicName, query,
                                                                                                               description,
                                                                                                               version),
                 new DozerMapper<>(Result.class))
        .withParam(publishTopicRequest.getTopicName())
        .withParam(publishTopicRequest.getQuery())
        .withParam(publishTopicRequest.getDescription())
        .withParam(connection.getApiVersion());
  }

  /**
   * Creates a streaming channel. ownerId and description are optional and passed through as given,
   * so the service receives null for either one the caller leaves out.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public Result publishStreamingChannel(@Config SalesforceConfiguration config,
                                        @Connection SOAPConnection connection,
                                        String channelName,
                                        @Optional String ownerId,
                                        @Optional String description) {

    return newExecutionBuilderFactory(config, connection)
        .execute((TetraFunction<StreamService, String, String, String, SaveResult>) (
                                                                                     service, name, owner,
                                                                                     desc) -> service
                                                                                         .publishStreamingChannel(name, owner,
                                                                                                                  desc),
                 new DozerMapper<>(Result.class))
        .withParam(channelName)
        .withParam(ownerId)
        .withParam(description);
  }

  /**
   * Pushes generic events to the channel named by channelId. No mapper is passed to execute
   * because the service already returns List<PushEventResult>, which is the operation's own result
   * type.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public List<PushEventResult> pushGenericEvent(@Config SalesforceConfiguration config,
                                                @Connection SOAPConnection connection,
                                                List<GenericStreamingEvent> events,
                                                String channelId) {

    return newExecutionBuilderFactory(config, connection)
        .execute((TriFunction<StreamService, List<GenericStreamingEvent>, String, List<PushEventResult>>) (service, eventList,
                                                                                                           channel) -> service
                                                                                                               .pushGenericEvent(eventList,
                                                                                                                                 channel))
        .withParam(events)
        .withParam(channelId);
  }

  /**
   * Publishes a platform event message. The event name is the metadata key, and
   * PlatformEventMetadataCategory resolves both that key and the message's type. RequestHeaders go
   * to the service unconverted, unlike the OperationUtil::prepareHeaders path in search.
   * IterableDozerMapper maps each SaveResult in the returned list to a Result.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public List<Result> publishPlatformEventMessage(@Config SalesforceConfiguration config,
                                                  @Connection SOAPConnection connection,
                                                  @DisplayName("Platform Event name") @MetadataKeyId(PlatformEventMetadataCategory.class) String platformEventName,
                                                  @DisplayName("Platform Event Message") @Content(
                                                      primary = true) @TypeResolver(
                                                          PlatformEventMetadataCategory.class) Map<String, Object> platformEventMessage,
                                                  @ParameterGroup(
                                                      name = "RequestHeaders") RequestHeaders requestHeaders) {
    return newExecutionBuilderFactory(config, connection)
        .execute((TetraFunction<StreamService, String, Map<String, Object>, RequestHeaders, List<SaveResult>>) (
                                                                                                                 service,
                                                                                                                 eventName, eventMessage,
                                                                                                                 headers) -> service
                                                                                                                     .publishPlatformEventMessage(eventName,
                                                                                                                                                  eventMessage,
                                                                                                                                                  headers),
                 new IterableDozerMapper<>(Result.class))
        .withParam(platformEventName)
        .withParam(platformEventMessage)
        .withParam(requestHeaders);
  }
}
