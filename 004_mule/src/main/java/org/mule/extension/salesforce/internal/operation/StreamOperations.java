/*
 * Publishes PushTopics and streaming channels and pushes generic streaming events, each as a Mule
 * operation. Every call builds a fresh StreamAPIService from the supplied SOAPConnection and
 * delegates one request to it. The two publish operations turn the returned SaveResultDTO into the
 * public SaveResult through the dozer bean mapper. pushGenericEvent returns the service's result
 * list as is. Checked service exceptions are rethrown as ModuleException tagged with a
 * SalesforceErrorType, so Mule error handlers can match on the type.
 */
package org.mule.extension.salesforce.internal.operation;

import java.io.IOException;
import java.util.List;

import org.mule.extension.salesforce.api.SaveResult;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.api.error.StreamOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PublishTopicRequest;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.config.StreamConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.service.StreamAPIService;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.exception.ModuleException;

public class StreamOperations {

  /**
   * Built once in the constructor and asked for a new StreamAPIService on every operation, so no
   * service or connection state lives between calls.
   */
  private ServiceFactory serviceFactory;
  private MapperFactory mapperFactory;

  public StreamOperations() {
    serviceFactory = new ServiceFactory();
    mapperFactory = new MapperFactory();
  }

  /**
   * The configuration parameter is not read here; the topic name, SOQL query and description come
   * from the "Information" parameter group, and the API version comes from the connection.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public SaveResult publishTopic(@Config StreamConfiguration configuration,
                                 @Connection SOAPConnection connection,
                                 @ParameterGroup(name = "Information") PublishTopicRequest publishTopicRequest) {

    StreamAPIService streamAPIService = serviceFactory.streamService(connection);

    try {
      SaveResultDTO saveResultDTO =
          streamAPIService.publishTopic(publishTopicRequest.getTopicName(),
                                        publishTopicRequest.getQuery(),
                                        publishTopicRequest.getDescription(),
                                        connection.getApiVersion());

      // The internal DTO is never returned to the flow; it is always converted into the public
      // SaveResult type first.
      BeanMapper beanMapper = MapperFactory.dozerMapper();

      return beanMapper.map(saveResultDTO, SaveResult.class);

    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      // Failures to send the request and failures to read its response both surface as
      // CONNECTIVITY errors, since either one means the round trip did not complete.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * ownerId and description are optional and reach the service unchanged, possibly null. Only
   * UnableToSendRequestException is caught and turned into a CONNECTIVITY error.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public SaveResult publishStreamingChannel(@Config StreamConfiguration configuration,
                                            @Connection SOAPConnection connection,
                                            String channelName,
                                            @Optional String ownerId,
                                            @Optional String description) {

    StreamAPIService streamAPIService = serviceFactory.streamService(connection);

    try {
      SaveResultDTO publishChannelResultDTO =
          streamAPIService.publishStreamingChannel(channelName, ownerId, description);

      BeanMapper beanMapper = MapperFactory.dozerMapper();

      return beanMapper.map(publishChannelResultDTO, SaveResult.class);

    } catch (UnableToSendRequestException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }

  }

  /**
   * Maps three failure kinds to error types: rejected event data becomes INVALID_REQUEST_DATA, a
   * failed send becomes CONNECTIVITY, and any other IOException becomes UNKNOWN.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public List<PushEventResult> pushGenericEvent(@Config StreamConfiguration configuration,
                                                @Connection SOAPConnection connection,
                                                final List<GenericStreamingEvent> events,
                                                String channelId) {
    StreamAPIService streamAPIService = serviceFactory.streamService(connection);

    try {
      return streamAPIService.pushGenericEvent(events, channelId);

    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (UnableToSendRequestException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (IOException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.UNKNOWN, e);
    }
  }

}
