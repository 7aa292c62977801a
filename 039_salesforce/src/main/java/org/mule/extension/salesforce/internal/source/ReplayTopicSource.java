/*
 * Subscribes a Mule message source to one Salesforce PushTopic through a replay-enabled Bayeux
 * client, and hands each received event to the source callback through a replay message listener.
 * onStart opens the SOAP connection. When that connection has a session id, doStart computes the
 * start replay id, prunes old entries from a persistent shared object store, seeds the client's
 * replay extension, handshakes, waits up to five seconds for CONNECTED and subscribes to the
 * "/topic" path. With autoReplay set, the start id is read from the store entry keyed by user name
 * plus topic path. onStop unsubscribes and disconnects the client, then releases the connection.
 */
package org.mule.extension.salesforce.internal.source;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.cometd.client.BayeuxClient;
import org.mule.extension.salesforce.api.stream.ReplayOption;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxMessageListener;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxReplayMessageListener;
import org.mule.extension.salesforce.internal.service.connection.bayeux.StreamingEventStatus;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.extension.salesforce.internal.service.validator.dto.ReplayOptionsValidator;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles events created by PushTopics & Generic Streaming objects
 *
 */
@Alias("replay-topic")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class)
public class ReplayTopicSource extends Source<Object, Serializable> {

  private static final Logger logger = LoggerFactory.getLogger(ReplayTopicSource.class);
  /**
   * ReplayStreamingChannelSource requests the same store name, so entries from both sources live
   * together and differ only by their user-plus-path keys.
   */
  private static final String STREAMING_OBJECT_STORE = "StreamingObjectStore";
  /**
   * Upper bound for waitFor after the handshake; when it runs out, doStart throws and onStart
   * reports a connection exception.
   */
  private static final int TIME_TO_WAIT_FOR_CONNECTION_MS = 5000;

  /**
   * A bare topic name; getTopic turns both "Accounts" and "/Accounts" into "/topic/Accounts".
   */
  @Parameter
  private String topic;
  /**
   * Any option other than FROM_REPLAY_ID supplies its own value, and replayId is ignored.
   */
  @Parameter
  private ReplayOption replayOption;
  /**
   * Read only for FROM_REPLAY_ID; it may be an expression, which computeReplayId evaluates before
   * validating.
   */
  @Parameter
  @Optional
  @DisplayName("Replay Id")
  private String replayId;
  /**
   * When true, a stored position younger than 24 hours overrides the computed replay id.
   */
  @Parameter
  @DisplayName("Resume from the Last Replay Id")
  private boolean autoReplay;
  /**
   * Opened in onStart and released in onStop; readyToSubscribe dereferences it, so it needs
   * onStart to have run first.
   */
  private SOAPConnection connection;
  @Connection
  private ConnectionProvider<SOAPConnection> connectionProvider;
  @Inject
  private MuleContext muleContext;
  @Inject
  @Named("_muleObjectStoreManager")
  private ObjectStoreManager objectStoreManager;

  /**
   * Only seeds a new SalesforceReplayExtension, which copies it; later ids go into the extension's
   * own map.
   */
  private Map<String, Long> replayMap = new HashMap<>();

  /**
   * Reset to null on disconnect, so a second stop does not unsubscribe again.
   */
  private SalesforceBayeuxClient bayeuxClient;

  @Override
  public void onStop() {
    try {
      // The finally releases the connection even when the client teardown throws.
      disconnectBayeuxClient();
    } finally {
      connectionProvider.disconnect(connection);
    }
  }

  private void disconnectBayeuxClient() {
    if (bayeuxClient != null) {
      // Recomputes the "/topic" path so that it matches the one subscribed in doStart.
      bayeuxClient.unsubscribe(getTopic(topic));
      bayeuxClient.disconnect();
      bayeuxClient = null;
    }
  }

  @Override
  public void onStart(SourceCallback<Object, Serializable> callback) throws MuleException {
    try {
      connection = connectionProvider.connect();
      doStart(connection, callback);
    } catch (SalesforceException e) {
      // Validation errors and handshake timeouts arrive as SalesforceException and are reported as
      // connection failures.
      callback.onConnectionException(new ConnectionException(e.getMessage(), e.getCause()));
    } catch (ConnectionException e) {
      callback.onConnectionException(e);
    }
  }

  private void doStart(final SourceCallback<Object, Serializable> callback) throws SalesforceException {
    doStart(connection, callback);
  }

  private void doStart(SOAPConnection connection, final SourceCallback<Object, Serializable> callback)
      throws SalesforceException {
    String topicName = getTopic(topic);
    // Without a session id, nothing is subscribed and the method returns without error.
    if (readyToSubscribe()) {
      // Computed before any store or client work, so an invalid replay id fails early.
      Long replayId = computeReplayId();
      ObjectStore<Serializable> streamingObjectStore = getStreamingObjectStore();

      try {
        // A cleanup failure is only logged and does not stop the subscription.
        cleanupStreamingObjectStore();
      } catch (ObjectStoreException e) {
        logger.error("Exception occured while performing streaming object store cleanup.", e);
      }

      SalesforceBayeuxMessageListener listener =
          new SalesforceBayeuxReplayMessageListener(callback, streamingObjectStore, connection.getUserName());
      bayeuxClient = connection.getBayeuxClientWithReplay(null);
      Long processedReplayId = replayId;
      if (autoReplay) {
        // The store key joins user name and topic path; for example, user "u" and "Accounts" give
        // "u/topic/Accounts".
        processedReplayId = getStartReplayId(streamingObjectStore, connection.getUserName() + topicName, replayId);
      }
      // Register the replay extension once; afterwards only add this topic's replay id to it
      if (bayeuxClient.getExtensions().isEmpty()) {
        // The extension copies replayMap in its constructor, so this put must happen first.
        replayMap.put(topicName, processedReplayId);
        bayeuxClient.addExtension(new SalesforceReplayExtension(replayMap, bayeuxClient));
      } else {

        ((SalesforceReplayExtension) SalesforceReplayExtension.class.cast(bayeuxClient.getExtensions().get(0))).getDataMap()
            .put(topicName, processedReplayId);
      }
      // The handshake has to finish first, because the extension only learns from the handshake
      // reply whether replay ids may be sent on subscribe.
      bayeuxClient.handshake();
      if (!bayeuxClient.waitFor(TIME_TO_WAIT_FOR_CONNECTION_MS, BayeuxClient.State.CONNECTED)) {
        throw new SalesforceException("Waiting for Bayeux client connected state expired!");
      }
      //subscribe to the channel in the regular fashion
      bayeuxClient.subscribe(topicName, listener);
    }
  }

  private String getTopic(String topic) {
    // Exactly one slash separates "/topic" from the name, whether or not the name starts with one.
    return topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic;
  }

  private Long computeReplayId() throws SalesforceException {
    String processedReplayId = replayId;
    if (!ReplayOption.FROM_REPLAY_ID.equals(replayOption)) {
      processedReplayId = replayOption.getValue();
    }
    // The chosen value is resolved as an expression, then validated and converted to a Long; bad
    // input throws SalesforceException.
    return ReplayOptionsValidator.validateReplayId(SalesforceUtils.evaluateReplayIdExpression(muleContext, processedReplayId));
  }

  public boolean readyToSubscribe() {
    // Gives false when the partner connection, its config or the session id is null along the
    // chain.
    return java.util.Optional.ofNullable(connection.getPartnerConnection())
        .map(PartnerConnection::getConfig)
        .map(ConnectorConfig::getSessionId)
        .map(Objects::nonNull)
        .orElse(false);
  }

  private ObjectStore<Serializable> getStreamingObjectStore() {
    // Returns the existing named store when present, so the listener and the cleanup share its
    // entries.
    return objectStoreManager
        .getOrCreateObjectStore(STREAMING_OBJECT_STORE, ObjectStoreSettings.builder().persistent(true).maxEntries(0).entryTtl(0L)
            .expirationInterval(0L).build());
  }

  /**
   * Removes out-of-date entries from the streaming object store. Events can only be replayed within a 24-hour window, so
   * entries older than 25 hours can be safely removed.
   * 
   * @throws ObjectStoreException if the object store cannot be read or updated
   */
  @SuppressWarnings("unchecked")
  private void cleanupStreamingObjectStore() throws ObjectStoreException {
    logger.info("Starting cleanup for streaming object store");
    ObjectStore<Serializable> objectStore = getStreamingObjectStore();
    // Locks on the class, so instances of this source never prune concurrently.
    synchronized (ReplayTopicSource.class) {
      List<String> keys = objectStore.allKeys();
      for (String key : keys) {
        Serializable entry = objectStore.retrieve(key);
        if (entry instanceof Map) {
          String timestamp = ((Map<String, String>) entry).get("eventTimestamp");
          if (timestamp != null) {
            long entryLifetime = System.currentTimeMillis() - Long.valueOf(timestamp);
            // The limit is 90,000,000 ms; for example, an entry 26 hours old is removed and one
            // 24.5 hours old stays.
            if (entryLifetime > (24 * 3600 * 1000) + (3600 * 1000)) {
              logger.info("Removing old entry: " + entry.toString());
              objectStore.remove(key);
            }
          }
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private long getStartReplayId(ObjectStore<Serializable> streamingObjectStore, String entryKey, Long initialReplayId) {
    Map<String, String> entry = null;
    // Serializes the read with other code that locks the same store object.
    synchronized (streamingObjectStore) {
      try {
        entry = (Map<String, String>) streamingObjectStore.retrieve(entryKey);
      } catch (ObjectStoreException e) {
        logger.warn(
                    "Streaming entry with key: " + entryKey
                        + " could not be retrieved. Replaying based on selected replay option.",
                    e);
        return initialReplayId;
      }
    }

    // No entry, such as on the first run for this user and topic, means the computed replay id is
    // used.
    if (entry == null) {

      logger.warn("Streaming entry with key: " + entryKey
          + " could not be retrieved. Replaying based on selected replay option.");
      return initialReplayId;
    }

    String lastEventTimestamp = entry.get("eventTimestamp");
    if (lastEventTimestamp == null) {
      logger.error("Timestamp for the last processed event is missing. Replaying based on selected replay option.");
      return initialReplayId;
    }

    // Beyond the 24-hour window, the stored id is ignored in favour of the computed one.
    if (isDurabilityTimeFrameStillActive(lastEventTimestamp)) {
      String lastReplayId = entry.get("replayId");
      if (lastReplayId == null) {
        logger.error("Replay id for the last processed event is missing. Replaying based on selected replay option.");
        return initialReplayId;
      }
      long resultReplayId = Long.parseLong(lastReplayId);
      // A PROCESSED event resumes at its id; otherwise the id is decremented. For example, 105
      // unprocessed gives 104, so 105 is redelivered.
      if (StreamingEventStatus.PROCESSED.toString().equals(entry.get("eventStatus"))) {
        return resultReplayId;
      } else {
        return resultReplayId - 1;
      }

    } else {
      return initialReplayId;
    }
  }

  private boolean isDurabilityTimeFrameStillActive(String lastEventTimestamp) {
    long lastTime = Long.parseLong(lastEventTimestamp);
    // 24 hours is 86,400,000 ms; an entry exactly that old no longer counts as active.
    return System.currentTimeMillis() - lastTime < (24 * 3600 * 1000);
  }

}
