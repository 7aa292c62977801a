/*
 * Creates or updates a PushTopic or StreamingChannel record by name through the SOAP partner
 * connection, and passes generic event pushes on to the REST client. Each publish method first
 * runs a lookup query with the name escaped for a quoted SOQL literal. An empty result leads to a
 * create of a fully populated record; otherwise the first match's Id is reused for an update that
 * sends only selected fields. Both methods send a one-element array, so only the first SaveResult
 * is mapped to a SaveResultDTO, and a ConnectionException during lookup or save becomes
 * UnableToSendRequestException.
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
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPStreamAPIService implements StreamAPIService {

  private static final Logger logger = LoggerFactory.getLogger(SOAPBulkAPIService.class);

  /**
   * The %s is filled with the escaped name so the value stays inside the single quotes; for
   * example, O'Brien becomes Name = 'O\'Brien'.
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
      QueryResult result = partnerConnection.query(String.format(TOPIC_QUERY, escapeSoqlLiteral(topicName)));

      // A size of zero means no topic has this name yet; otherwise records[0] is the one
      // overwritten, and any further matches are left untouched.
      if (result.getSize() == 0) {
        SObject pushTopic = new SObject();
        pushTopic.setType("PushTopic");
        // ApiVersion and Name are set only on create; the update branch below sends neither field.
        pushTopic.setField("ApiVersion", apiVersion);
        if (description != null) {
          pushTopic.setField("Description", description);
        }
        pushTopic.setField("Name", topicName);
        pushTopic.setField("Query", query);

        saveResults = partnerConnection.create((new SObject[] {pushTopic}));
      } else {
        SObject oldTopic = result.getRecords()[0];
        // A fresh SObject carrying only type and Id is built instead of reusing the queried
        // record, so the update contains just Query and, when given, Description.
        SObject newTopic = new SObject();
        newTopic.setType(oldTopic.getType());
        newTopic.setId(oldTopic.getId());
        if (description != null) {
          newTopic.setField("Description", description);
        }
        newTopic.setField("Query", query);

        saveResults = partnerConnection.update((new SObject[] {newTopic}));
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class
          .getSimpleName()), e);
    }

    // A null array from create or update is reported as UnableToRetrieveResponseException instead
    // of failing on index 0.
    if (saveResults != null) {
      return beanMapper.map(saveResults[0], SaveResultDTO.class);
    } else {
      throw new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(UnableToRetrieveResponseException.class
          .getSimpleName()));
    }
  }

  @Override
  public SaveResultDTO publishStreamingChannel(String channelName, String ownerId, String description)
      throws UnableToSendRequestException {
    List<SaveResult> saveResults;

    try {
      QueryResult result = partnerConnection.query(String.format(STREAMING_CHANNEL_QUERY, escapeSoqlLiteral(channelName)));

      // Follows the same lookup-then-create-or-update rule as publishTopic, but OwnerId is also
      // optional here, and both save paths pass the sent SObjects together with their results to
      // SalesforceUtils.enrichWithPayload.
      if (result.getSize() == 0) {
        SObject streamingChannel = createStreamingChannel(channelName, description, ownerId);

        SObject[] sObjects = {streamingChannel};
        SaveResult[] createResults = partnerConnection.create((sObjects));

        saveResults = SalesforceUtils.enrichWithPayload(sObjects, createResults);
      } else {
        SObject newChannel = updateStreamingChannel(result, description, ownerId);

        SObject[] sObjects = {newChannel};
        SaveResult[] updateResults = partnerConnection.update((sObjects));

        saveResults = SalesforceUtils.enrichWithPayload(sObjects, updateResults);
      }
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class
          .getSimpleName()), e);
    }

    return beanMapper.map(saveResults.get(0), SaveResultDTO.class);
  }

  @Override
  public List<PushEventResult> pushGenericEvent(List<GenericStreamingEvent> events, String channelId)
      throws UnableToSendRequestException, InvalidRequestDataException, IOException {
    // No SOAP call is made here, so the REST client must already hold the session id it will send
    // as its bearer token.
    return pushEventRestClient.pushGenericEvents(events, channelId);
  }

  /**
   * Backslashes are doubled before quotes are escaped. In the reverse order, the backslash added
   * before each quote would itself be doubled, turning O'Brien into O\\'Brien, where the quote
   * closes the literal early. A null name is returned as null, which String.format renders as the
   * text null.
   */
  private static String escapeSoqlLiteral(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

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
   * Copies only type and Id from the first queried record. Name is never sent on update, and
   * Description and OwnerId are added only when non-null, so a null argument is simply not sent.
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
}
