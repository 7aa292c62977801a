/*
 * Creates or updates Salesforce PushTopic and StreamingChannel records through the SOAP partner
 * connection, publishes platform event messages as new records, and forwards generic streaming
 * events to a REST push client. Topic and channel publishing share one pattern: a SOQL query by
 * name decides between create and update, so publishing the same name again changes the existing
 * record instead of adding another. Each SOAP ConnectionException becomes
 * UnableToSendRequestException, and the returned SaveResults are mapped to SaveResultDTO through
 * the BeanMapper.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.connection.PushEventRestClient;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.StreamAPIService;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

public class SOAPStreamAPIService implements StreamAPIService {

  /**
   * The %s is filled with the escaped name; only Id is selected because the update path copies
   * just the id and type of the match.
   */
  private static final String TOPIC_QUERY = "SELECT Id FROM PushTopic WHERE Name = '%s'";
  private static final String STREAMING_CHANNEL_QUERY = "SELECT Id FROM StreamingChannel WHERE Name = '%s'";

  private PartnerConnection partnerConnection;
  private BeanMapper beanMapper;
  private PushEventRestClient pushEventRestClient;

  public SOAPStreamAPIService(PartnerConnection partnerConnection, PushEventRestClient pushEventRestClient, BeanMapper beanMapper) {
    this.partnerConnection = partnerConnection;
    this.pushEventRestClient = pushEventRestClient;
    this.beanMapper = beanMapper;
  }

  @Override
  public SaveResultDTO publishTopic(String topicName, String query, String description, Double apiVersion)
      throws UnableToRetrieveResponseException, UnableToSendRequestException {
    SaveResult[] saveResults;
    try {
      // The lookup runs before any write, so a failure here aborts publishing with nothing created
      // or changed.
      QueryResult result = partnerConnection.query(String.format(TOPIC_QUERY, escapeSoqlLiteral(topicName)));
      // Zero matches means no topic of this name exists yet; otherwise the first returned record
      // is the one updated, even if several match.
      if (result.getSize() == 0) {
        SObject pushTopic = new SObject();
        pushTopic.setType("PushTopic");
        // ApiVersion and Name are set only on creation; the update branch leaves the stored values
        // as they are.
        pushTopic.setField("ApiVersion", apiVersion);
        if (description != null) {
          pushTopic.setField("Description", description);
        }
        pushTopic.setField("Name", topicName);
        pushTopic.setField("Query", query);
        saveResults = partnerConnection.create(new SObject[] {pushTopic});
      } else {
        SObject oldTopic = result.getRecords()[0];
        // A fresh SObject holding only the old id and type is sent, so fields not set on it stay
        // unchanged, and a null description keeps the stored one.
        SObject newTopic = new SObject();
        newTopic.setType(oldTopic.getType());
        newTopic.setId(oldTopic.getId());
        if (description != null) {
          newTopic.setField("Description", description);
        }
        newTopic.setField("Query", query);
        saveResults = partnerConnection.update(new SObject[] {newTopic});
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
    // Only the first entry is mapped, matching the single object sent; a null array from the
    // connection becomes UnableToRetrieveResponseException.
    if (saveResults != null) {
      return beanMapper.map(saveResults[0], SaveResultDTO.class);
    }
    throw new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()));
  }

  @Override
  public SaveResultDTO publishStreamingChannel(String channelName, String ownerId, String description)
      throws UnableToSendRequestException {
    List<SaveResult> saveResults;
    try {
      QueryResult result = partnerConnection.query(String.format(STREAMING_CHANNEL_QUERY, escapeSoqlLiteral(channelName)));

      // Same create-or-update choice as publishTopic; Name is set only on creation, while OwnerId
      // and Description are sent only when not null.
      if (result.getSize() == 0) {
        SObject streamingChannel = createStreamingChannel(channelName, description, ownerId);
        SObject[] sObjects = {streamingChannel};
        SaveResult[] createResults = partnerConnection.create(sObjects);
        // The sent objects are passed together with the raw results to
        // SalesforceUtils.enrichWithPayload, and its list replaces the raw array.
        saveResults = SalesforceUtils.enrichWithPayload(sObjects, createResults);
      } else {
        SObject newChannel = updateStreamingChannel(result, description, ownerId);
        SObject[] sObjects = {newChannel};
        SaveResult[] updateResults = partnerConnection.update(sObjects);
        saveResults = SalesforceUtils.enrichWithPayload(sObjects, updateResults);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
    // Only the first entry is returned because exactly one channel is sent.
    return beanMapper.map(saveResults.get(0), SaveResultDTO.class);
  }

  @Override
  public List<PushEventResult> pushGenericEvent(List<GenericStreamingEvent> events, String channelId)
      throws UnableToSendRequestException, InvalidRequestDataException, IOException {
    // Events go over REST rather than SOAP; the partner connection is not used and the client's
    // exceptions pass through unchanged.
    return pushEventRestClient.pushGenericEvents(events, channelId);
  }

  @Override
  public List<SaveResultDTO> publishPlatformEventMessage(String platformEventName, Map<String, Object> platformEventMessage,
                                                         RequestHeaders requestHeaders)
      throws UnableToSendRequestException, InvalidRequestDataException {
    // The clearNullFields flag taken from the request headers is handed to the conversion step
    // below.
    boolean clearNullFields = SalesforceUtils.extractClearNullFields(requestHeaders.getHeaders());
    SObject[] sObjects;
    try {
      // Conversion happens before any call, so badly structured input surfaces as
      // InvalidRequestDataException without contacting Salesforce.
      sObjects = (SObject[]) ArrayUtils
          .toArray(SalesforceUtils.toSObject(platformEventName, platformEventMessage, clearNullFields));
    } catch (SalesforceException e) {
      throw new InvalidRequestDataException(
                                            "Input data does not have the right structure so it can not be converted to SObject.",
                                            e);
    }
    try {

      // One create call sends all objects; the stream keeps the order of the enriched list, so
      // each DTO lines up with its entry there.
      List<SaveResult> saveResults = SalesforceUtils.enrichWithPayload(sObjects, partnerConnection.create(sObjects));
      return saveResults.stream()
          .map(saveResult -> (SaveResultDTO) beanMapper.map(saveResult, SaveResultDTO.class))
          .collect(Collectors.toList());
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
  }

  /**
   * Builds an unsaved StreamingChannel with Name always set; Description and OwnerId are left out
   * when null rather than sent as empty values.
   */
  private SObject createStreamingChannel(String channelName, String description, String ownerId) {
    SObject streamingChannel = new SObject();
    streamingChannel.setType("StreamingChannel");
    if (description != null) {
      streamingChannel.setField("Description", description);
    }
    if (ownerId != null) {
      streamingChannel.setField("OwnerId", ownerId);
    }
    streamingChannel.setField("Name", channelName);
    return streamingChannel;
  }

  /**
   * Copies the type and id of the first query match into a new SObject; Name is never included, so
   * an update never renames the channel.
   */
  private SObject updateStreamingChannel(QueryResult result, String description, String ownerId) {
    SObject oldChannel = result.getRecords()[0];
    SObject newChannel = new SObject();
    newChannel.setType(oldChannel.getType());
    newChannel.setId(oldChannel.getId());
    if (description != null) {
      newChannel.setField("Description", description);
    }
    if (ownerId != null) {
      newChannel.setField("OwnerId", ownerId);
    }
    return newChannel;
  }

  // Escapes backslashes and single quotes so the value stays inside a quoted SOQL literal
  private static String escapeSoqlLiteral(String value) {
    // A null name stays null, and String.format then writes the text null into the query.
    if (value == null) {
      return null;
    }
    // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
    // doubled again; a'b\c becomes a\'b\\c.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }
}
