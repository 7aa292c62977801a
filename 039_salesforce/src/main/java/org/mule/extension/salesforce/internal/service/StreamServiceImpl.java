/*
 * Publishes Salesforce streaming definitions and events, mostly through the connection's partner
 * SOAP client and once through a REST client. Publishing a topic or a channel is an upsert. It
 * first runs a lookup query by escaped name, then creates a new record when the lookup is empty,
 * or else updates the first match by its Id. A platform event message is converted into a single
 * SObject and created, while generic events go to the connection's push-event REST client. Every
 * ConnectionException caught here is rethrown as UnableToSendRequestException, with a message
 * resolved from that exception's simple class name.
 */
package org.mule.extension.salesforce.internal.service;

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
import org.mule.connectors.commons.template.service.DefaultConnectorService;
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

/**
 * Keeps no state of its own and reaches the SOAP connection through the inherited getConnection().
 */
public class StreamServiceImpl extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection> implements StreamService {

  /**
   * The %s sits inside single quotes and is filled with an already escaped name, so a name such as
   * it's becomes 'it\'s' and the literal does not end early.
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
      QueryResult result = getPartnerConnection().query(String.format(TOPIC_QUERY, escapeSoqlLiteral(topicName)));

      SaveResult[] saveResults;
      // No record matched, so a full PushTopic is built: ApiVersion, Name and Query are set from
      // the arguments without null checks, while Description is set only when given.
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
        // An existing topic is changed by Id with only Query and a non-null Description, so its
        // stored Name and ApiVersion are not sent and stay as they are.
        SObject oldTopic = result.getRecords()[0];
        SObject newTopic = new SObject();
        // A fresh SObject carrying only the type and Id keeps the update limited to the fields set
        // below, instead of sending back the queried record.
        newTopic.setType(oldTopic.getType());
        newTopic.setId(oldTopic.getId());
        if (description != null) {
          newTopic.setField("Description", description);
        }
        newTopic.setField("Query", query);

        saveResults = getPartnerConnection().update(new SObject[] {newTopic});
      }

      // A null array from create or update becomes UnableToRetrieveResponseException; otherwise
      // index 0 holds the result for the single record sent.
      return Optional.ofNullable(saveResults).orElseThrow(() -> new UnableToRetrieveResponseException(
                                                                                                      ExceptionMessages
                                                                                                          .resolveExceptionMessage(UnableToRetrieveResponseException.class
                                                                                                              .getSimpleName())))[0];
    } catch (ConnectionException e) {
      // Only ConnectionException is translated here; the message is looked up in ExceptionMessages
      // by the exception's simple class name.
      throw new UnableToSendRequestException(
                                             ExceptionMessages
                                                 .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()),
                                             e);
    }
  }

  @Override
  public SaveResult publishStreamingChannel(String channelName, String ownerId, String description)
      throws UnableToSendRequestException {

    try {
      // Uses the same lookup-then-upsert scheme as publishTopic, run against StreamingChannel with
      // the name escaped the same way.
      QueryResult result =
          getPartnerConnection().query(String.format(STREAMING_CHANNEL_QUERY, escapeSoqlLiteral(channelName)));

      List<SaveResult> saveResults;
      if (result.getSize() == 0) {
        SObject streamingChannel = createStreamingChannel(channelName, description, ownerId);
        SObject[] sObjects = new SObject[] {streamingChannel};
        SaveResult[] createResults = getPartnerConnection().create(sObjects);

        // The same array that was sent is passed along with its results, so enrichWithPayload gets
        // each submitted record next to its save result by position.
        saveResults = SalesforceUtils.enrichWithPayload(sObjects, createResults);
      } else {
        SObject newChannel = updateStreamingChannel(result, description, ownerId);
        SObject[] sObjects = new SObject[] {newChannel};
        SaveResult[] updateResults = getPartnerConnection().update(sObjects);

        saveResults = SalesforceUtils.enrichWithPayload(sObjects, updateResults);
      }

      // One record was sent, so the first element is its result.
      return saveResults.get(0);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(
                                             ExceptionMessages
                                                 .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()),
                                             e);
    }
  }

  @Override
  public List<PushEventResult> pushGenericEvent(List<GenericStreamingEvent> events, String channelId)
      throws UnableToSendRequestException, InvalidRequestDataException, IOException {
    // Hands the events and channelId unchanged to the REST client held by the connection; no SOAP
    // call is made on this path.
    return getConnection().getPushEventRestClient().pushGenericEvents(events, channelId);
  }

  @Override
  public List<SaveResult> publishPlatformEventMessage(String platformEventName, Map<String, Object> platformEventMessage,
                                                      RequestHeaders requestHeaders)
      throws UnableToSendRequestException, InvalidRequestDataException {
    // The flag is taken from the request headers and handed to toSObject together with the event
    // name and the message map.
    boolean clearNullFields = SalesforceUtils.extractClearNullFields(requestHeaders.getHeaders());

    SObject[] sObjects;
    try {
      // ArrayUtils.toArray wraps the single converted SObject in a one-element array. A conversion
      // failure becomes InvalidRequestDataException, which keeps bad input apart from the
      // transport errors caught below.
      sObjects = ArrayUtils.toArray(SalesforceUtils.toSObject(platformEventName, platformEventMessage, clearNullFields));
    } catch (SalesforceException e) {
      throw new InvalidRequestDataException("Input data does not have the right structure so it can not be converted to SObject.",
                                            e);
    }

    try {
      // The one-element array is created through the partner client, and the returned list comes
      // from enrichWithPayload over the sent array and its results.
      return SalesforceUtils.enrichWithPayload(sObjects, getPartnerConnection().create(sObjects));
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(
                                             ExceptionMessages
                                                 .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()),
                                             e);
    }
  }

  /**
   * Name is set on every call, while Description and OwnerId are set only when non-null, so null
   * arguments are left out of the new record.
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
   * Reads element 0 of the records, so it may only be called after getSize() has shown a match, as
   * publishStreamingChannel does. Name is never changed by this update.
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
    // A null name passes through, and String.format then writes the text null between the quotes.
    if (value == null) {
      return null;
    }
    // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
    // doubled again. For example, a'b\ becomes a\'b\\. In the reverse order a'b would become
    // a\\'b, and that closes the literal.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Every SOAP call in this class goes through here, so the partner client is fetched from the
   * connection on each use.
   */
  private PartnerConnection getPartnerConnection() {
    return getConnection().getPartnerConnection();
  }
}
