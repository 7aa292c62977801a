/*
 * Creates or updates PushTopic and StreamingChannel records through the partner SOAP connection
 * and forwards generic streaming events to a REST client. Each publish method first queries by
 * name, with the name escaped before it is formatted into the lookup query. With no match it
 * creates a record; otherwise it updates the first match by Id, sending only the fields it may
 * change. One record is sent per call, so only the first save result is mapped to a DTO.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.util.List;

import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.connection.PushEventRestClient;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.StreamAPIService;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPStreamAPIService implements StreamAPIService {

  private static final Logger logger = LoggerFactory.getLogger(SOAPBulkAPIService.class);
  /**
   * The %s sits inside single quotes, so the name is passed through escapeSoqlLiteral before
   * formatting.
   */
  private static final String TOPIC_QUERY = "SELECT Id FROM PushTopic WHERE Name = '%s'";
  private static final String STREAMING_CHANNEL_QUERY = "SELECT Id FROM StreamingChannel WHERE Name = '%s'";
  private PartnerConnection partnerConnection;
  private BeanMapper beanMapper;
  private PushEventRestClient pushEventRestClient;

  public SOAPStreamAPIService(PartnerConnection partnerConnection, PushEventRestClient pushEventRestClient,
                              BeanMapper beanMapper) {
    this.partnerConnection = partnerConnection;
    this.pushEventRestClient = pushEventRestClient;
    this.beanMapper = beanMapper;
  }

  /**
   * A create sets ApiVersion, Name and Query, plus Description when given. An update sets only
   * Query and an optional Description, so an existing topic's name and ApiVersion stay as stored.
   * A ConnectionException becomes UnableToSendRequestException.
   */
  @Override
  public SaveResultDTO publishTopic(String topicName, String query, String description, Double apiVersion)
      throws UnableToRetrieveResponseException, UnableToSendRequestException {
    SaveResult[] saveResults;
    try {
      QueryResult result = partnerConnection.query(String.format(TOPIC_QUERY, escapeSoqlLiteral(topicName)));

      if (result.getSize() == 0) {
        SObject pushTopic = new SObject();
        pushTopic.setType("PushTopic");
        pushTopic.setField("ApiVersion", apiVersion);
        if (description != null) {
          pushTopic.setField("Description", description);
        }
        pushTopic.setField("Name", topicName);
        pushTopic.setField("Query", query);

        saveResults = partnerConnection.create(new SObject[] {pushTopic});
      } else {
        // When several records match, only the first one is updated.
        SObject oldTopic = result.getRecords()[0];

        // A fresh SObject carrying the old type and Id sends only the fields set below, so unset
        // fields are not touched.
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
      throw new UnableToSendRequestException(ExceptionMessages
          .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }

    // One object was sent, so index 0 holds its result.
    if (saveResults != null) {
      return beanMapper.map(saveResults[0], SaveResultDTO.class);
    }

    throw new UnableToRetrieveResponseException(ExceptionMessages
        .resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()));
  }

  /**
   * Same lookup-then-create-or-update flow as publishTopic. The save results are passed through
   * SalesforceUtils.enrichWithPayload together with the objects sent, and the first entry is
   * mapped.
   */
  @Override
  public SaveResultDTO publishStreamingChannel(String channelName, String ownerId, String description)
      throws UnableToSendRequestException {
    List<SaveResult> saveResults;
    try {
      QueryResult result = partnerConnection.query(String.format(STREAMING_CHANNEL_QUERY, escapeSoqlLiteral(channelName)));
      if (result.getSize() == 0) {
        SObject streamingChannel = createStreamingChannel(channelName, description, ownerId);

        SObject[] sObjects = {streamingChannel};
        SaveResult[] createResults = partnerConnection.create(sObjects);
        saveResults = SalesforceUtils.enrichWithPayload(sObjects, createResults);
      } else {
        SObject newChannel = updateStreamingChannel(result, description, ownerId);

        SObject[] sObjects = {newChannel};
        SaveResult[] updateResults = partnerConnection.update(sObjects);
        saveResults = SalesforceUtils.enrichWithPayload(sObjects, updateResults);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages
          .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }

    return beanMapper.map(saveResults.get(0), SaveResultDTO.class);
  }

  /**
   * Delegates unchanged to the REST client; no SOAP call is made.
   */
  @Override
  public List<PushEventResult> pushGenericEvent(List<GenericStreamingEvent> events, String channelId)
      throws UnableToSendRequestException, InvalidRequestDataException, IOException {
    return pushEventRestClient.pushGenericEvents(events, channelId);
  }

  /**
   * Description and OwnerId are set only when non-null, so a null leaves them out of the created
   * record.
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
   * Name is not sent on update, only the Id plus any non-null Description and OwnerId.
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

  // Escapes backslashes and single quotes so the value stays inside a quoted SOQL literal.
  private static String escapeSoqlLiteral(String value) {
    // Backslashes are doubled before quotes are escaped, so it's becomes it\'s without the added
    // backslash being doubled.
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
  }
}
