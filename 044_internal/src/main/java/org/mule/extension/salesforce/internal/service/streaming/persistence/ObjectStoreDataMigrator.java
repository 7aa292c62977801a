/*
 * Converts streaming-source entries kept under the older three-part key layout into one map saved
 * under generalKey. migrateStreamingSourcesData runs only while generalKey is absent, and it reads
 * every entry in the store. It keeps keys whose first segment equals generalKey and that name
 * either the processed event IDs or a lowest failed event ID. Each kept value is wrapped in an
 * ExpirableKey stamped by timeSupplier and placed under the key from
 * StreamingObjectStore.getTwoPartStoreKey, then the whole map is upserted in one call.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import java.io.Serializable;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.runtime.api.store.ObjectStoreException;

/**
 * Separate class for handling migration of data from the older Persistent ObjectStore format to the current format
 *
 */
public class ObjectStoreDataMigrator {

  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(ObjectStoreDataMigrator.class);
  /**
   * Character code compared against each char of a key; its first and last occurrences bound the
   * channel segment.
   */
  private static final int SEPARATOR = 0x5F;
  private final SynchronizedObjectStore persistentObjectStore;
  private final String generalKey;
  private final Supplier<Long> timeSupplier;

  public ObjectStoreDataMigrator(SynchronizedObjectStore persistentObjectStore, String generalKey) {
    this(persistentObjectStore, generalKey, () -> Instant.now().toEpochMilli());
  }

  /**
   * Constructor for ObjectStore data migrator
   *
   * @param persistentObjectStore           the persistent ObjectStore instance
   * @param generalKey                      the key under which data is going to get stored after migration
   * @param timeOfConstructionTimeSupplier  functional interface for fetching the current time
   */
  public ObjectStoreDataMigrator(SynchronizedObjectStore persistentObjectStore,
                                 String generalKey,
                                 Supplier<Long> timeOfConstructionTimeSupplier) {

    this.persistentObjectStore = persistentObjectStore;
    this.generalKey = generalKey;
    this.timeSupplier = timeOfConstructionTimeSupplier;
  }

  /**
   * Trigger data migration if needed
   */
  public void migrateStreamingSourcesData() {
    // Once generalKey exists the store counts as already migrated; a failed check also skips
    // migration.
    if (!isMigrationNeeded()) {
      return;
    }

    // Starts empty so the error log below still has a map to print if retrieveAll throws.
    Map<String, Serializable> oldData = new HashMap<>();

    try {
      ConcurrentHashMap<String, Serializable> newFormatMap = new ConcurrentHashMap<>();
      oldData = persistentObjectStore.retrieveAll();
      // Effectively final copy for the lambdas, since oldData is reassigned above.
      Map<String, Serializable> finalOldData = oldData;
      oldData.keySet().stream()
          .filter(ObjectStoreDataMigrator::isThreePartKeyFormat)
          .filter(key -> isLowestFailedEventId(key) || isProcessedEventsIdsList(key))
          .filter(key -> extractGeneralKey(key).equals(generalKey))
          .forEach(key -> {
            // Text between the first and last SEPARATOR; for generalKey, channel and suffix joined
            // by SEPARATOR this yields the channel, even when the channel itself contains
            // SEPARATOR.
            String channel = extractChannel(key);

            if (isProcessedEventsIdsList(key)) {
              String newInnerKey = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.PROCESSED_EVENT_IDS, channel);
              // Old entries hold a TreeSet of Long; any other value type throws here and is caught
              // below, so nothing is upserted.
              TreeSet<Long> oldProcessedEventIds = (TreeSet<Long>) finalOldData.get(key);
              // timeSupplier is called once per ID, so each ExpirableKey gets its own timestamp.
              Set<ExpirableKey> newProcessedEventIds = oldProcessedEventIds.stream()
                  .map(eventId -> new ExpirableKey(timeSupplier.get(), eventId))
                  .collect(Collectors.toCollection(ConcurrentSkipListSet::new));

              // An empty old set produces no entry in the new map.
              if (!newProcessedEventIds.isEmpty()) {
                newFormatMap.put(newInnerKey, (Serializable) newProcessedEventIds);
              }
            }

            // Not an else: a key containing both names fills both entries.
            if (isLowestFailedEventId(key)) {
              String newInnerKey = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, channel);
              newFormatMap.put(newInnerKey,
                               new ExpirableKey(timeSupplier.get(), (Long) finalOldData.get(key)));
            }
          });

      // If nothing matched, nothing is written, so generalKey stays absent and the next call scans
      // the whole store again.
      if (!newFormatMap.isEmpty()) {
        persistentObjectStore.upsert(generalKey, newFormatMap);
        logger.info("Data from a lower connector version has been found in object store", // user facing message
                    "The items have been successfully migrated to the new format", // reason
                    () -> ConnectorLoggerImpl.quickMap("migratedData", newFormatMap));
      }

    } catch (Exception e) {
      // oldData is still the empty map when retrieveAll itself failed.
      Map<String, Serializable> finalOldData = oldData;
      logger.error("migrating old data", e, () -> ConnectorLoggerImpl.quickMap("oldData", finalOldData));
    }
  }

  /**
   * True only when containsKey reports generalKey absent; an ObjectStoreException is logged and
   * yields false.
   */
  private boolean isMigrationNeeded() {
    try {
      return !persistentObjectStore.containsKey(generalKey);
    } catch (ObjectStoreException e) {
      logger.error("trying to find out if the object store has already been migrated", e);
    }
    return false;
  }

  /**
   * Needs at least two SEPARATOR characters, so a key with a single SEPARATOR is skipped.
   */
  private static boolean isThreePartKeyFormat(String objectStoreKey) {
    return objectStoreKey.contains("_")
        && objectStoreKey.chars()
        .filter(character -> character == SEPARATOR)
        .count() >= 2;
  }

  private static String extractGeneralKey(String objectStoreKey) {
    return objectStoreKey.substring(0, objectStoreKey.indexOf(SEPARATOR));
  }

  private static String extractChannel(String objectStoreKey) {
    int firstIndexOfSeparator = objectStoreKey.indexOf(SEPARATOR) + 1;
    int lastIndexOfSeparator = objectStoreKey.lastIndexOf(SEPARATOR);
    return objectStoreKey.substring(firstIndexOfSeparator, lastIndexOfSeparator);
  }

  private static boolean isProcessedEventsIdsList(String objectStoreKey) {
    return objectStoreKey.contains(StreamingObjectStore.PROCESSED_EVENTS_IDS);
  }

  private static boolean isLowestFailedEventId(String objectStoreKey) {
    return objectStoreKey.contains(StreamingObjectStore.LOWEST_FAILED_EVENT_ID);
  }

}
