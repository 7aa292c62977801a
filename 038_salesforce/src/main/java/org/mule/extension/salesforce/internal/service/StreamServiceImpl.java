/*
 * Publishes streaming definitions and events to Salesforce over the partner SOAP connection held
 * by the shared SOAPConnection. For PushTopic and StreamingChannel records it first looks up the
 * name with a query and then either creates a new record or updates the first match by Id, so
 * publishing twice under one name updates instead of duplicating. Generic events go through the
 * connection's push-event REST client, while platform event messages are converted to SObjects and
 * sent with a create call. Connection failures are rethrown as UnableToSendRequestException with a
 * resolved message.
 */
package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.DefaultConnectorService;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

public class StreamServiceImpl extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection> implements StreamService {

  /**
   * The name is inserted with String.format after escapeSoql, so a name such as my'topic ends up
   * as my\'topic inside the quoted literal.
   */
  private static final String TOPIC_QUERY = "SELECT Id FROM PushTopic WHERE Name = '%s'";
  private static final String STREAMING_CHANNEL_QUERY = "SELECT Id FROM StreamingChannel WHERE Name = '%s'";

  public StreamServiceImpl(SalesforceConfiguration config, SOAPConnection connection) {
    super(config, connection);
  }

  @Override
  public SaveResult publishTopic(String topicName, String query, String description, Double apiVersion)
      throws UnableToRetrieveResponseException, UnableToSendRequestException {
    try {
      // Only the size and the first record of this lookup are used; if several topics share the
      // name, the first returned record is the one updated.
      QueryResult result = getPartnerConnection().query(String.format(TOPIC_QUERY, escapeSoql(topicName)));
      SaveResult[] saveResults;
      // Size zero means no topic has this name, so a full record is built with ApiVersion, Name
      // and Query, and Description only when it is non-null.
      if (result.getSize() == 0) {
        SObject pushTopic = new SObject();
        pushTopic.setType("PushTopic");
        pushTopic.setField("ApiVersion", apiVersion);
        if (description != null) {
          pushTopic.setField("Description", description);
        }
        pushTopic.setField("Name", topicName);
        pushTopic.setField("Query", query);

        saveResults = getPartnerConnection().create(new SObject[] {pushTopic});
      } else {
        // The update record copies just type and Id from the match and sets Query plus an optional
        // Description; Name and ApiVersion are not sent, so the update does not change them.
        SObject oldTopic = result.getRecords()[0];
        SObject newTopic = new SObject();
        newTopic.setType(oldTopic.getType());
        newTopic.setId(oldTopic.getId());
        if (description != null) {
          newTopic.setField("Description", description);
        }
        newTopic.setField("Query", query);

        saveResults = getPartnerConnection().update(new SObject[] {newTopic});
      }
      // A null result array becomes UnableToRetrieveResponseException, which is not caught below;
      // otherwise element 0 is returned, matching the single record sent.
      return Optional.ofNullable(saveResults).orElseThrow(() -> {
        return new UnableToRetrieveResponseException(ExceptionMessages
            .resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()));
      })[0];
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages
          .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
  }

  @Override
  public SaveResult publishStreamingChannel(String channelName, String ownerId, String description)
      throws UnableToSendRequestException {
    try {
      // Same name lookup as for topics; the escaped channel name is placed inside the quoted
      // literal.
      QueryResult result = getPartnerConnection().query(String.format(STREAMING_CHANNEL_QUERY, escapeSoql(channelName)));
      List<SaveResult> saveResults;
      if (result.getSize() == 0) {
        SObject streamingChannel = createStreamingChannel(channelName, description, ownerId);
        SObject[] sObjects = {streamingChannel};
        SaveResult[] createResults = getPartnerConnection().create(sObjects);
        // The sent SObjects and their create results go to enrichWithPayload together, and index 0
        // of its list is returned as the result for the one record sent.
        saveResults = SalesforceUtils.enrichWithPayload(sObjects, createResults);
      } else {
        SObject newChannel = updateStreamingChannel(result, description, ownerId);
        SObject[] sObjects = {newChannel};
        SaveResult[] updateResults = getPartnerConnection().update(sObjects);
        saveResults = SalesforceUtils.enrichWithPayload(sObjects, updateResults);
      }
      return saveResults.get(0);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages
          .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
  }

  @Override
  public List<PushEventResult> pushGenericEvent(List<GenericStreamingEvent> events, String channelId)
      throws UnableToSendRequestException, InvalidRequestDataException, IOException {
    // The cast reaches the push-event REST client on the connection; events and channel Id are
    // passed through and the client's results are returned as they are.
    return ((SOAPConnection) getConnection()).getPushEventRestClient().pushGenericEvents(events, channelId);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<SaveResult> publishPlatformEventMessage(String platformEventName, Map<String, Object> platformEventMessage,
                                                      RequestHeaders requestHeaders)
      throws UnableToSendRequestException, InvalidRequestDataException {
    // The connection's clearNullFields flag is handed to toSObject along with the event name, the
    // message map and the partner connection.
    boolean clearNullFields = ((SOAPConnection) getConnection()).isClearNullFields();
    SObject[] sObjects;
    try {
      // ArrayUtils.toArray wraps what toSObject returns into an array, and the unchecked cast
      // treats it as SObject[] for the create call.
      sObjects =
          (SObject[]) ArrayUtils.toArray(SalesforceUtils.toSObject(platformEventName, platformEventMessage, clearNullFields,
                                                                   null, null, getPartnerConnection()));
    } catch (SalesforceException e) {
      // Conversion failures become InvalidRequestDataException, which keeps malformed input apart
      // from the transport errors handled below.
      throw new InvalidRequestDataException("Input data does not have the right structure so it can not be converted to SObject.",
                                            e);
    }

    try {
      return SalesforceUtils.enrichWithPayload(sObjects, getPartnerConnection().create(sObjects));
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages
          .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }
  }

  /**
   * Builds a new StreamingChannel record; Name is always set, while Description and OwnerId are
   * set only when non-null.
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
   * Builds an update record from the first lookup match, carrying its type and Id; Name is not
   * sent, and a null Description or OwnerId leaves that field out of the update.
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

  // Escapes backslashes and single quotes so the value stays inside the SOQL string literal
  private static String escapeSoql(String value) {
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Every call above goes through here and fetches the partner connection from the service's
   * connection each time.
   */
  private PartnerConnection getPartnerConnection() {
    return getConnection().getPartnerConnection();
  }
}
