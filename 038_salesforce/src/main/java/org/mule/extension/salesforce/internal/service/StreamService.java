package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.ConnectorService;
import com.sforce.soap.partner.SaveResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

/**
 * Defines the contract for the Salesforce stream service implementation.
 **/
public interface StreamService extends ConnectorService {


  /**
   * Publishes a topic in Salesforce for later usage with streaming events
   *
   * @param topicName   Topic name
   * @param query       SOQL supported query
   * @param description Topic description
   * @param apiVersion  Api version to be used.
   * @return {@link SaveResult} object with information about the publishing result
   * @throws UnableToSendRequestException
   * @throws UnableToRetrieveResponseException
   */
  SaveResult publishTopic(String topicName, String query, String description, Double apiVersion)
      throws UnableToSendRequestException, UnableToRetrieveResponseException;

  /**
   * Publishes a streaming channel.
   *
   * @param name            name to be used to replace the string in the channel name
   * @param ownerId         id of the user who owns the channel
   * @param description     description of the channel
   * @return {@link SaveResult} object with information about the publishing result
   * @throws UnableToSendRequestException
   */
  SaveResult publishStreamingChannel(String name, String ownerId, String description) throws UnableToSendRequestException;


  /**
   * Pushes an event with a generic payload to a streaming channel in Salesforce.
   *
   * @param events List containing streaming events
   * @param channelId channel id to which the push object should be sent
   * @return {@link PushEventResult} list with information about the result of the operation
   * @throws UnableToSendRequestException
   */
  List<PushEventResult> pushGenericEvent(List<GenericStreamingEvent> events, String channelId)
      throws UnableToSendRequestException, InvalidRequestDataException, IOException;


  /**
   * Publishes a platform event message
   *
   * @param eventName             event name
   * @param eventFields           the event fields
   * @param requestHeadersMapping Map to hold customizable header values
   * @return {@link SaveResult} list containing information about the publishing result
   * @throws UnableToSendRequestException
   * @throws InvalidRequestDataException
   */
  List<SaveResult> publishPlatformEventMessage(String eventName, Map<String, Object> eventFields,
                                          RequestHeaders requestHeadersMapping)
      throws UnableToSendRequestException, InvalidRequestDataException;

}
