package org.mule.extension.salesforce.internal.service.connection.bayeux;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.cometd.common.HashMapMessage;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This listener extends the current one, but it uses the Object Store to save the REPLAY ID of each invocation to Mule flow.
 * This class is used for Replay Streaming Events.
 */
public class SalesforceBayeuxReplayMessageListener extends SalesforceBayeuxMessageListener {

  private static final Logger logger = LoggerFactory.getLogger(SalesforceBayeuxMessageListener.class);

  private ObjectStore<Serializable> objectStore;
  private String username;

  public SalesforceBayeuxReplayMessageListener(SourceCallback callback, ObjectStore<Serializable> objectStore, String username) {
    super(callback);
    this.objectStore = objectStore;
    this.username = username;
  }

  /**
   * Writes the replay id, status and current time under the key, creating the entry if none
   * exists. Locking on the store serializes this read-modify-write among threads sharing the same
   * store instance.
   */
  private void addReplayDataToObjectStore(String key, String replayId, StreamingEventStatus status) throws ObjectStoreException {
    HashMap<String, String> replayEntry = null;
    boolean exists = false;

    synchronized (objectStore) {
      try {
        // If the object store does not contain a previous data with this key, it will throw an exception
        replayEntry = (HashMap<String, String>) objectStore.retrieve(key);
        exists = true;
      } catch (ObjectStoreException e) {
        logger.info("Entry with key: " + key + " does not exist in object store. The entry will be created.", e);
        replayEntry = new HashMap<>();
      }

      // Add metadata to entry
      replayEntry.put("replayId", replayId);
      replayEntry.put("eventStatus", status.toString());
      replayEntry.put("eventTimestamp", Long.toString(System.currentTimeMillis()));


      // Replace the old entry with the new one
      if (exists) {
        // The old entry is removed first because the store rejects a key that already exists.
        objectStore.remove(key);
      }
      objectStore.store(key, replayEntry);
    }
  }

  @Override
  public void processSObject(Map sobject, HashMap<String, Object> inboundProperties) throws Exception {
    // Replay state is kept per user and channel, e.g. username "u1" and channel "/topic/A" give
    // the key "u1/topic/A".
    String key = createKey((String) inboundProperties.get("channel"));

    // UNPROCESSED is written before delivery and PROCESSED only after it returns, so an exception
    // from the flow leaves the entry UNPROCESSED.
    addReplayDataToObjectStore(key, Long.toString((Long) inboundProperties.get("replayId")), StreamingEventStatus.UNPROCESSED);
    super.processSObject(sobject, inboundProperties);
    addReplayDataToObjectStore(key, Long.toString((Long) inboundProperties.get("replayId")), StreamingEventStatus.PROCESSED);
  }

  @Override
  public void processHashMapMessage(HashMapMessage message) throws Exception {
    String key = createKey((String) message.get("channel"));
    Map data = (HashMap<String, Object>) message.get("data");
    Map event = (Map<String, String>) data.get("event");
    // The replay id must be present in data.event as a Long.
    String replayId = Long.toString((Long) event.get("replayId"));

    addReplayDataToObjectStore(key, replayId, StreamingEventStatus.UNPROCESSED);
    super.processHashMapMessage(message);
    addReplayDataToObjectStore(key, replayId, StreamingEventStatus.PROCESSED);
  }

  /**
   * Plain concatenation with no separator.
   */
  private String createKey(String channelName) {
    return username + channelName;
  }


}
