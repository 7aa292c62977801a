/*
 * Subscribes a Mule source to a Salesforce streaming channel through a Bayeux client and passes
 * received events to the flow callback. Each start resolves a replay id from the replay option,
 * or, with auto-replay, from a checkpoint kept in a shared object store under username plus
 * channel. It then records that id in the client's replay extension, handshakes, waits for the
 * connection and subscribes. A listener added after subscribing releases the client and starts
 * again when the session or connection drops. The source monitor orders start, stop and reconnect.
 */
package org.mule.extension.salesforce.internal.source;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.cometd.client.BayeuxClient;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.service.connection.bayeux.BayeuxSessionEventListener;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxMessageListener;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxReplayMessageListener;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.salesforce.SalesforceReplayExtension;
import org.mule.modules.salesforce.StreamingEventStatus;
import org.mule.modules.salesforce.streaming.generic.ReplayOption;
import org.mule.modules.salesforce.validator.dto.ReplayOptionsValidator;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.message.Attributes;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.util.store.ObjectStorePartition;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message source for replaying the events of a Streaming channel.
 */

@Alias("replay-channel")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class)
public class ReplayStreamingChannelSource extends Source<Object, Attributes> {

  private static final Logger logger = LoggerFactory.getLogger(ReplayTopicSource.class);

  private static final String STREAMING_OBJECT_STORE = "StreamingObjectStore";

  /**
   * Milliseconds to wait for CONNECTED after the handshake; past that createBayeuxClient throws
   * and never subscribes.
   */
  private static final int TIME_TO_WAIT_FOR_CONNECTION_MS = 5000;

  /**
   * The name of the channel to subscribe to in the Cometd server.
   */
  @Parameter
  private String streamingChannel;

  /**
   * Determines the replay option to use when retrieving old events.
   *
   * <p>
   * <ul>
   * <li><b>ALL_EVENTS:</b> Replays the full retention window of stored events.</li>
   * <li><b>NEW_EVENTS:</b> Replays only new events received after the subscription is created.</li>
   * <li><b>FROM_REPLAY_ID:</b> Replays from the specified replay ID. If you choose this option,
   * use the replayIdParam parameter to set the replay ID.</li>
   * </ul>
   */
  @Parameter
  private ReplayOption replayOption;

  /**
   * Replay ID is used only when the replayOption parameter is set to FROM_REPLAY_ID.
   */
  @Parameter
  private String replayIdParam;

  /**
   * Determines whether to auto-replay the missed events or not. If true, the connector detects
   * the events missing since the last time it processed the channel and replays them.
   */
  @Parameter
  private boolean autoReplayParam;

  /**
   * Salesforce connection
   */
  @Connection
  private SOAPConnection connection;

  /**
   * Mule context
   */
  @Inject
  private MuleContext muleContext;

  /**
   * Maps a channel name to its starting replay id. The replay extension wraps this map when a
   * client without extensions is configured, and entries stay across restarts of this source.
   */
  private Map<String, Long> replayMap = new HashMap<>();

  private SalesforceBayeuxClient bayeuxClient;

  /**
   * Set by onStop and cleared by onStart. The session listener reads it under the source monitor,
   * so a drop reported after stopping does not resubscribe.
   */
  private boolean stopped;

  /**
   * Stops the client and unsubscribes from the channel when the endpoint no longer listens for new notifications.
   */
  @Override
  public synchronized void onStop() {
    stopped = true;
    disconnectBayexClient();
  }

  /**
   * Shares the monitor of onStart, onStop and the listener blocks, so calls from them reenter
   * without blocking; nulling the field makes a repeated call do nothing.
   */
  private synchronized void disconnectBayexClient() {
    if (bayeuxClient != null) {
      bayeuxClient.unsubscribe(getChannel(streamingChannel));
      bayeuxClient.disconnect();
      bayeuxClient = null;
    }
  }

  /**
   * Failures such as the connect timeout or an invalid replay id reach the callback instead of
   * propagating.
   */
  @Override
  public synchronized void onStart(SourceCallback<Object, Attributes> callback) {
    stopped = false;
    try {
      doStart(callback);
    } catch (Exception e) {
      callback.onSourceException(e);
    }
  }

  private void doStart(final SourceCallback<Object, Attributes> callback) throws SalesforceException {
    String channelName = getChannel(streamingChannel);
    // Without a session id nothing happens and nothing is reported. The listener is added only
    // after createBayeuxClient returns, since it attaches to the client that call assigns; if that
    // call throws, no listener is installed.
    if (readyToSubscribe()) {
      createBayeuxClient(channelName, callback, connection.getParamsBundle().getUserName(), autoReplayParam, false);
      installSessionEventListener(callback, channelName);
    }
  }

  private void installSessionEventListener(final SourceCallback<Object, Attributes> callback, final String channelName) {
    BayeuxSessionEventListener listener = new BayeuxSessionEventListener() {

      @Override
      public void handleSessionDown() throws SalesforceException {
        // A lost session is handled by releasing the client, rebuilding the SOAP connection from
        // its provider and running the start again on it; a connect failure is wrapped as
        // SalesforceException.
        synchronized (ReplayStreamingChannelSource.this) {
          if (stopped) {
            return;
          }
          try {
            disconnectBayexClient();
            recreateSOAPConnection();
            doStart(callback);
          } catch (ConnectionException e) {
            throw new SalesforceException(e);
          }
        }
      }

      @Override
      public void handleConnectionDown() throws SalesforceException {
        synchronized (ReplayStreamingChannelSource.this) {
          if (stopped) {
            return;
          }
          disconnectBayexClient();
          doStart(callback);
        }
      }

    };

    bayeuxClient.addConnectionListener(listener);
  }

  private void recreateSOAPConnection() throws ConnectionException {
    this.connection =
        (SOAPConnection) this.connection.getSourceConnectionProvider()
            .connect();
  }

  /**
   * Adds a slash only when the name lacks one: "orders" and "/orders" both give
   * "/topicParam/orders". This string is used to subscribe, to unsubscribe and in the checkpoint
   * key.
   */
  private String getChannel(String topic) {
    return topic.startsWith("/") ? "/topicParam" + topic : "/topicParam/" + topic;
  }

  /**
   * FROM_REPLAY_ID uses the replayIdParam text; any other option substitutes its own value. The
   * text is evaluated as an expression against the Mule context and validated into the Long the
   * subscription starts from.
   */
  private Long computeReplayId() throws SalesforceException {
    String processedReplayId = replayIdParam;
    if (!ReplayOption.FROM_REPLAY_ID.equals(replayOption)) {
      // use the value of the selected replay option instead of the replay id parameter
      processedReplayId = replayOption.getValue();
    }

    processedReplayId = SalesforceUtils.evaluateReplayIdExpression(muleContext, processedReplayId);
    return ReplayOptionsValidator.validateReplayId(processedReplayId);
  }

  public boolean readyToSubscribe() {
    return retrieveSessionId() != null;
  }

  public String retrieveSessionId() {
    return connection.getPartnerConnection() != null
        && connection.getPartnerConnection().getConfig() != null ? connection.getPartnerConnection().getConfig()
            .getSessionId() : null;
  }

  /**
   * Steps run in a fixed order: resolve the replay id, purge stale checkpoints, record this
   * channel's id in the replay extension, then handshake, wait and subscribe. With automaticReplay
   * or isReconnect, the id comes from the checkpoint stored under username plus channel. For
   * example, user u on /topicParam/orders reads key "u/topicParam/orders". A cleanup failure is
   * only logged.
   */
  private void createBayeuxClient(String topicRefference, SourceCallback callback, String username, boolean automaticReplay,
                                  boolean isReconnect)
      throws SalesforceException {
    Long replayId = computeReplayId();
    ObjectStore<Serializable> streamingObjectStore = getStreamingObjectStore();
    try {
      cleanupStreamingObjectStore();
    } catch (ObjectStoreException e) {
      logger.error("Exception occured while performing streaming object store cleanup.", e);
    }
    SalesforceBayeuxMessageListener listener =
        new SalesforceBayeuxReplayMessageListener(callback, streamingObjectStore, username);
    bayeuxClient = connection.getBayeuxClientWithReplay();
    Long processedReplayId = replayId;

    if (automaticReplay || isReconnect) {
      // last processed event checkpoint is retrieved from the object store
      processedReplayId = getStartReplayId(streamingObjectStore, username + topicRefference, replayId);
    }

    // A client with no extensions gets a new replay extension wrapping replayMap. Otherwise the
    // first extension is cast to the replay extension and this channel's id is written into its
    // map, replacing any earlier id for the same channel.
    if (bayeuxClient.getExtensions().isEmpty()) {
      replayMap.put(topicRefference, processedReplayId);
      bayeuxClient.addExtension(new SalesforceReplayExtension(replayMap));
    } else {
      SalesforceReplayExtension salesForceReplayExtension =
          (SalesforceReplayExtension) bayeuxClient.getExtensions().get(0);
      salesForceReplayExtension.getDataMap().put(topicRefference, processedReplayId);
    }

    bayeuxClient.handshake();
    // On timeout the exception comes before subscribe, and bayeuxClient stays assigned so onStop
    // can still disconnect it.
    if (!bayeuxClient.waitFor(TIME_TO_WAIT_FOR_CONNECTION_MS, BayeuxClient.State.CONNECTED)) {
      throw new SalesforceException("Waiting for Bayeux client connected state expired!");
    }
    bayeuxClient.subscribe(topicRefference, listener);
  }

  private ObjectStore<Serializable> getStreamingObjectStore() {
    return muleContext.getObjectStoreManager().getObjectStore(STREAMING_OBJECT_STORE, true);
  }

  /**
   * Deletes checkpoints whose eventTimestamp, epoch milliseconds as text, is more than 90,000,000
   * ms (25 hours) old. Keys can be listed only on an ObjectStorePartition, so other store types
   * are left as they are. Non-String keys, non-Map entries and entries without a timestamp are
   * skipped.
   */
  private void cleanupStreamingObjectStore() throws ObjectStoreException {
    logger.info("Starting cleanup for streaming object store");
    ObjectStore<Serializable> objectStore = getStreamingObjectStore();
    if (objectStore instanceof ObjectStorePartition) {
      // Locks on ReplayTopicSource.class, the lock that class also takes for its own cleanup, so
      // the two sources purge the shared store one at a time.
      synchronized (ReplayTopicSource.class) {
        List<Serializable> keys = ((ObjectStorePartition) objectStore).allKeys();
        for (Serializable key : keys) {
          if (key instanceof String) {
            Serializable entry = objectStore.retrieve(key);
            if (entry instanceof Map) {
              String timestamp = (String) ((Map) entry).get("eventTimestamp");
              if (timestamp != null) {
                long entryLifetime = System.currentTimeMillis() - Long.valueOf(timestamp);
                // retention period of 25 hours
                if (entryLifetime > 90000000) {
                  logger.info("Removing old entry: " + entry.toString());
                  objectStore.remove(key);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Falls back to initialReplayId when the entry cannot be read, is absent, or lacks a timestamp
   * or replay id, and when the last event is 24 hours old or more. Inside that window a stored id
   * of 42 gives 42 when eventStatus equals PROCESSED and 41 otherwise, so an unfinished event is
   * delivered again.
   */
  @SuppressWarnings("unchecked")
  private long getStartReplayId(ObjectStore<Serializable> streamingObjectStore, String entryKey, Long initialReplayId) {
    Map<String, String> entry = null;
    synchronized (streamingObjectStore) {
      try {
        entry = (Map<String, String>) streamingObjectStore.retrieve(entryKey);
      } catch (ObjectStoreException e) {
        logger.warn("Streaming entry with key: " + entryKey
            + " could not be retrieved. Replaying based on selected replay option.", e);
        return initialReplayId.longValue();
      }
    }
    if (entry == null) {
      logger.warn("Streaming entry with key: " + entryKey
          + " could not be retrieved. Replaying based on selected replay option.");
      return initialReplayId.longValue();
    }
    String lastEventTimestamp = entry.get("eventTimestamp");
    if (lastEventTimestamp == null) {
      logger.error("Timestamp for the last processed event is missing. Replaying based on selected replay option.");
      return initialReplayId.longValue();
    }
    if (isDurabilityTimeFrameStillActive(lastEventTimestamp)) {
      String lastReplayId = entry.get("replayId");
      if (lastReplayId == null) {
        logger.error("Replay id for the last processed event is missing. Replaying based on selected replay option.");
        return initialReplayId.longValue();
      }
      long resultReplayId = Long.parseLong(lastReplayId);
      if (StreamingEventStatus.PROCESSED.toString().equals(entry.get("eventStatus"))) {
        return resultReplayId;
      } else {
        // if the last event is not processed successfully, replay it
        return resultReplayId - 1;
      }
    }
    return initialReplayId;
  }

  /**
   * True while under 86,400,000 ms (24 hours) have passed since the timestamp. Because cleanup
   * keeps entries up to 25 hours, an entry 24.5 hours old is still stored but is ignored here.
   */
  private boolean isDurabilityTimeFrameStillActive(String lastEventTimestamp) {
    long lastTime = Long.parseLong(lastEventTimestamp);
    // durability time frame of 24 hours
    return (System.currentTimeMillis() - lastTime) < 86400000L;
  }

}
