/*
 * Subscribes a Mule message source to one Salesforce streaming channel through a replay-enabled
 * Bayeux (CometD) client, and hands each received event to the source callback through a replay
 * message listener. onStart opens a SOAP connection. When the connection has a session id, the
 * source computes a start replay id, prunes stale entries from a shared persistent object store,
 * registers or updates the replay extension with that id, handshakes, waits up to five seconds for
 * CONNECTED and then subscribes. With autoReplay on, the start id comes from the store entry keyed
 * by user name plus channel. onStop unsubscribes and disconnects the client before releasing the
 * connection.
 */
package org.mule.extension.salesforce.internal.source;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
@Alias("replay-channel")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class)
public class ReplayStreamingChannelSource extends Source<Object, Serializable> {

  private static final Logger logger = LoggerFactory.getLogger(ReplayTopicSource.class);
  /**
   * ReplayTopicSource asks the manager for a store with this same name, so both sources read and
   * prune the same set of entries.
   */
  private static final String STREAMING_OBJECT_STORE = "StreamingObjectStore";
  /**
   * Upper bound for waitFor after the handshake; when it runs out, createBayeuxClient throws and
   * onStart reports a connection exception.
   */
  private static final int TIME_TO_WAIT_FOR_CONNECTION_MS = 5000;

  /**
   * getComputedChannel adds a leading slash when missing, so "myChannel" and "/myChannel"
   * subscribe to the same channel.
   */
  @Parameter
  private String streamingChannel;
  /**
   * For every option except FROM_REPLAY_ID, the option's own value replaces replayId in
   * computeReplayId.
   */
  @Parameter
  private ReplayOption replayOption;
  /**
   * Read only when replayOption is FROM_REPLAY_ID; it may hold an expression, which is evaluated
   * before validation.
   */
  @Parameter
  @Optional
  @DisplayName("Replay Id")
  private String replayId;
  @Parameter
  @DisplayName("Resume from the Last Replay Id")
  private boolean autoReplay;
  /**
   * Passed unchanged to getBayeuxClientWithReplay; it is null when the parameter is not set.
   */
  @Parameter
  @Optional
  @DisplayName("The size (in bytes) of the event queue")
  private Long bufferSizeInBytes;
  /**
   * Opened in onStart and released in onStop; doStart and retrieveSessionId dereference it, so
   * they need onStart to have run first.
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
   * Only seeds a new SalesforceReplayExtension, whose constructor copies it; once the extension
   * exists, ids go into the extension's own map instead.
   */
  private Map<String, Long> replayMap = new HashMap<>();

  /**
   * Set in createBayeuxClient and reset to null on disconnect, so a later stop without a new start
   * skips the unsubscribe.
   */
  private SalesforceBayeuxClient bayeuxClient;

  @Override
  public void onStop() {
    try {
      // The finally releases the connection even if unsubscribing or disconnecting the client
      // throws.
      disconnectBayexClient();
    } finally {
      connectionProvider.disconnect(connection);
    }
  }

  private void disconnectBayexClient() {
    if (bayeuxClient != null) {
      // Unsubscribes the same normalized name that createBayeuxClient subscribed.
      bayeuxClient.unsubscribe(getComputedChannel());
      bayeuxClient.disconnect();
      bayeuxClient = null;
    }
  }

  @Override
  public void onStart(SourceCallback<Object, Serializable> callback) {
    try {
      connection = connectionProvider.connect();
      doStart(callback);
    } catch (SalesforceException e) {
      callback.onConnectionException(new ConnectionException(e.getMessage(), e.getCause()));
    } catch (ConnectionException e) {
      callback.onConnectionException(e);
    }
  }

  private void doStart(final SourceCallback<Object, Serializable> callback) throws SalesforceException {
    String channelName = getComputedChannel();
    // Without a session id, no client is created and the method returns quietly, so the source
    // emits nothing.
    if (readyToSubscribe()) {
      // isReconnect is false here, so the stored position is used only when autoReplay is set.
      createBayeuxClient(channelName, callback, connection.getUserName(), autoReplay, false);
    }
  }

  private String getComputedChannel() {
    // A null channel is returned as it is; otherwise exactly one leading slash is ensured.
    if (this.streamingChannel != null) {
      return streamingChannel.startsWith("/") ? streamingChannel : "/" + streamingChannel;
    } else {
      return streamingChannel;
    }
  }

  private Long computeReplayId() throws SalesforceException {
    String processedReplayId = replayId;
    if (!ReplayOption.FROM_REPLAY_ID.equals(replayOption)) {
      processedReplayId = replayOption.getValue();
    }

    // The raw value is resolved against the Mule context, then validated and converted to a Long;
    // bad input surfaces as a SalesforceException.
    processedReplayId = SalesforceUtils.evaluateReplayIdExpression(muleContext, processedReplayId);
    return ReplayOptionsValidator.validateReplayId(processedReplayId);
  }

  public boolean readyToSubscribe() {
    return this.retrieveSessionId() != null;
  }

  public String retrieveSessionId() {
    // Returns null when the partner connection or its config is missing, which makes
    // readyToSubscribe false.
    return this.connection.getPartnerConnection() != null && this.connection.getPartnerConnection().getConfig() != null
        ? this.connection.getPartnerConnection().getConfig().getSessionId()
        : null;
  }

  private void createBayeuxClient(String topicRefference, SourceCallback callback, String username, boolean automaticReplay,
                                  boolean isReconnect)
      throws SalesforceException {
    // Computed first, so an invalid replay id fails before any store work or client creation.
    Long replayId = computeReplayId();
    ObjectStore<Serializable> streamingObjectStore = getStreamingObjectStore();

    try {
      // A cleanup failure is only logged; subscribing goes ahead with whatever entries remain.
      cleanupStreamingObjectStore();
    } catch (ObjectStoreException e) {
      logger.error("Exception occured while performing streaming object store cleanup.", e);
    }

    SalesforceBayeuxMessageListener listener =
        new SalesforceBayeuxReplayMessageListener(callback, streamingObjectStore, username);
    bayeuxClient = connection.getBayeuxClientWithReplay(bufferSizeInBytes);
    Long processedReplayId = replayId;
    if (automaticReplay || isReconnect) {
      // The key is user name plus channel; for example, user "u" and "/myChannel" give
      // "u/myChannel".
      processedReplayId = getStartReplayId(streamingObjectStore, username + topicRefference, replayId);
    }
    // Register the replay extension once; afterwards only add this channel's replay id to it
    if (bayeuxClient.getExtensions().isEmpty()) {
      // The extension copies replayMap when it is built, so this put must come before the
      // constructor call.
      replayMap.put(topicRefference, processedReplayId);
      bayeuxClient.addExtension(new SalesforceReplayExtension(replayMap, bayeuxClient));
    } else {
      @SuppressWarnings("unchecked")
      SalesforceReplayExtension salesForceReplayExtension =
          (SalesforceReplayExtension) bayeuxClient.getExtensions().get(0);
      // Relies on the replay extension sitting at index 0 of the client's extensions.
      salesForceReplayExtension.getDataMap().put(topicRefference, processedReplayId);
    }
    // The handshake must come before subscribe: the extension learns from the handshake reply
    // whether replay is supported, and only then adds replay ids to subscribe requests.
    bayeuxClient.handshake();
    if (!bayeuxClient.waitFor(TIME_TO_WAIT_FOR_CONNECTION_MS, BayeuxClient.State.CONNECTED)) {
      throw new SalesforceException("Waiting for Bayeux client connected state expired!");
    }
    //subscribe to the channel in the regular fashion
    bayeuxClient.subscribe(topicRefference, listener);

  }

  private ObjectStore<Serializable> getStreamingObjectStore() {
    // getOrCreate returns the existing store when it is already there, so the listener and the
    // cleanup work on the same entries.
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
    // Locks on the class, so two instances of this source never prune at the same time.
    synchronized (ReplayStreamingChannelSource.class) {
      List<String> keys = objectStore.allKeys();
      for (String key : keys) {
        Serializable entry = objectStore.retrieve(key);
        if (entry instanceof Map) {
          // Entries that are not maps, or that have no eventTimestamp, are kept.
          String timestamp = ((Map<String, String>) entry).get("eventTimestamp");
          if (timestamp != null) {
            long entryLifetime = System.currentTimeMillis() - Long.valueOf(timestamp);
            // The limit is 90,000,000 ms; an entry stamped 26 hours ago is removed, while one 24.5
            // hours old is kept.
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
    // Reads are serialized with any other code that locks this same store object.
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

    // A missing entry, such as on the first run for this user and channel, falls back to the
    // computed replay id.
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

    // Inside the window the stored id is used; an older entry falls back to the computed id.
    if (isDurabilityTimeFrameStillActive(lastEventTimestamp)) {
      String lastReplayId = entry.get("replayId");
      if (lastReplayId == null) {
        logger.error("Replay id for the last processed event is missing. Replaying based on selected replay option.");
        return initialReplayId;
      }
      long resultReplayId = Long.parseLong(lastReplayId);
      // A PROCESSED last event resumes from its own id; any other status steps back one. For
      // example, a stored 105 that was not processed gives 104, so event 105 is delivered again.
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
    // The window is 86,400,000 ms, and the comparison is strict, so an entry exactly that old
    // counts as expired.
    return System.currentTimeMillis() - lastTime < (24 * 3600 * 1000);
  }

}
