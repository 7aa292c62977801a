/*
 * Declares the streaming calls: publishing a query-based topic, creating a streaming channel,
 * pushing generic events under a batch id, and publishing platform event messages.
 */
package org.mule.extension.salesforce.internal.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public interface StreamAPIService {

  /**
   * Besides the send failure, this is the only call here that declares
   * UnableToRetrieveResponseException.
   */
  SaveResultDTO publishTopic(String topicName, String query, String description, Double apiVersion)
      throws UnableToSendRequestException, UnableToRetrieveResponseException;

  SaveResultDTO publishStreamingChannel(String name, String ownerId, String description) throws UnableToSendRequestException;

  /**
   * Unlike the other calls, this one also declares IOException, and it returns a single
   * PushEventResult list for the whole batch of events.
   */
  List<PushEventResult> pushGenericEvent(List<GenericStreamingEvent> events, String batchId)
      throws UnableToSendRequestException, InvalidRequestDataException, IOException;

  /**
   * Takes RequestHeaders directly instead of a prepared header map, and returns a list of
   * SaveResultDTO for one event map.
   */
  List<SaveResultDTO> publishPlatformEventMessage(String eventType, Map<String, Object> event, RequestHeaders headers)
      throws UnableToSendRequestException, InvalidRequestDataException;
}
