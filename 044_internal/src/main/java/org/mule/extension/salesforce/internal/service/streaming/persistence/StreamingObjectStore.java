package org.mule.extension.salesforce.internal.service.streaming.persistence;

import static java.util.concurrent.TimeUnit.DAYS;

import java.util.Optional;
import java.util.TreeSet;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.api.exception.ModuleException;

public interface StreamingObjectStore extends Disposable {

  /**
   * Default the Persistent Object Store entry expiration interval
   * in millisecond.
   */
  long PERSIST_INTERVAL = 1L;
  /**
   * 3 days, that is 259,200,000 ms.
   */
  long RETENTION_INTERVAL_MILLIS = DAYS.toMillis(3);
  long CLEANUP_INTERVAL_SECONDS = 180;

  /**
   * The object store that will used
   */
  String PERSISTENT_STREAMING_OBJECT_STORE_NAME = "StreamingObjectStore";
  /**
   * Also the suffixes the migrator searches for in old keys. Renaming them stops old data from
   * being recognised.
   */
  String PROCESSED_EVENTS_IDS = "processedEventsIds";
  String LOWEST_FAILED_EVENT_ID = "lowestFailedEventId";

  /**
   * Add the eventId to the list of successfully processed events. If > replayIdVolatilityInterval have passed, then update the
   * lowestFailedEventId to the use the biggest processedEventId.
   */
  void addSuccessfullyProcessedEventId(String topicName, long eventId);

  /**
   * Persist the event id and the current timestamp.
   */
  void addLowestFailedEventId(String topicName, long eventId);

  /**
   * Get the processed event IDs
   */
  Optional<TreeSet<Long>> getSuccessfullyProcessedEventIds(String topicName);

  /**
   * Get the highest eventId from the list of successfully processed eventIDs.
   */
  Optional<Long> getBiggestProcessedEventId(String topicName);

  /**
   * Get the persisted earliest failed event ID.
   */
  Optional<Long> getLowestFailedEventId(String topicName);

  /**
   * Delete the persisted earliest failed event ID.
   */
  void deleteLowestFailedEventId(String topicName);

  /**
   * Each streaming source has its own channel and each channel's data is stored with two keys.
   * Depending on the functionality needed, each one has its own key.
   * the key is of the following format : "channelName_mapName"
   *
   * @param topicName the channel
   * @param storeKey  the functionality which you want to store data for( ie lowestFailedEventId, processedEventsIds, etc.)
   *
   * @return the two part key
   */
  static String getTwoPartStoreKey(ObjectStoreKey storeKey, String topicName) {
    // Only one trailing slash is stripped, so "/topic/A/" and "/topic/A" share a key but
    // "/topic/A//" does not. A null topicName throws NullPointerException here.
    if (topicName.endsWith("/")) {
      topicName = topicName.substring(0, topicName.length() - 1);
    }

    switch (storeKey) {
      case LOWEST_FAILED_EVENT_ID:
        // Example: "/topic/A/" becomes "/topic/A_lowestFailedEventId".
        return String.format("%s_%s", topicName, LOWEST_FAILED_EVENT_ID);
      case PROCESSED_EVENT_IDS:
        return String.format("%s_%s", topicName, PROCESSED_EVENTS_IDS);
      default:
        // Reached for any enum constant without a case. Adding a key type needs a case here.
        throw new ModuleException(String.format("No action defined for ObjectStore key: %s.", storeKey), MuleErrors.CRITICAL);
    }
  }

}
