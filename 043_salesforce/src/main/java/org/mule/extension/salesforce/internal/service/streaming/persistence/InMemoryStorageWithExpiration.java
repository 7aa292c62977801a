/*
 * Keeps processed and failed streaming event ids per topic in a concurrent map, stamped with the
 * time they were added. The map is loaded from a persistent store under one general key when the
 * object is built. A fixed-rate task then writes the whole map back every second, and another
 * drops ids older than the retention period every 180 seconds. Processed ids live in a sorted set
 * per topic, while the lowest failed id is a single timestamped key. dispose stops both tasks and
 * then runs one last cleanup and one last write.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import static java.lang.String.format;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.quickMap;
import static org.mule.extension.salesforce.internal.service.streaming.persistence.StreamingObjectStore.getTwoPartStoreKey;
import static org.mule.runtime.api.scheduler.SchedulerConfig.config;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStoreException;

public class InMemoryStorageWithExpiration implements StreamingObjectStore {

  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(InMemoryStorageWithExpiration.class);

  public static final String SCHEDULER_NAME = "InMemoryStorageWithExpirationScheduler";

  private static final String SYNC_INTERVAL = "syncInterval";
  private static final String GENERAL_KEY = "generalKey";
  private static final String KEY = "key";
  private static final String VALUE = "value";
  private static final String RESULT = "result";
  private static final String AN_EXCEPTION_HAS_OCCURRED = "an exception has occurred";

  /**
   * The persist task runs at this rate; failed writes are retried at the next run.
   */
  private static final long SYNC_INTERVAL_IN_SECONDS = 1L;
  private static final long CLEANUP_INTERVAL_IN_SECONDS = 180L;
  // three days
  private static final long RETENTION_TIME_IN_MILLIS = 259200000L;

  /**
   * Holds the whole in-memory map as one value under generalKey; it is read in the constructor and
   * overwritten on every persist.
   */
  private final SynchronizedObjectStore persistentObjectStore;
  private final String generalKey;
  /**
   * Each value is either an ExpirableKey for a lowest failed id or a set of ExpirableKey for
   * processed ids, keyed by a two-part key of kind and topic.
   */
  private final ConcurrentHashMap<String, Serializable> data;

  private final Scheduler scheduler;
  private final ScheduledFuture<?> persistenceScheduledFuture;
  private final ScheduledFuture<?> expirationScheduledFuture;

  /**
   * Source of epoch milliseconds used to stamp new keys and to decide expiry.
   */
  private final Supplier<Long> timeSupplier;

  public InMemoryStorageWithExpiration(final SynchronizedObjectStore persistentObjectStore,
                                       final SchedulerService schedulerService,
                                       final String generalKey) {
    // The default clock is wall-clock epoch milliseconds.
    this(persistentObjectStore, schedulerService, generalKey, () -> Instant.now().toEpochMilli());
  }

  public InMemoryStorageWithExpiration(final SynchronizedObjectStore persistentObjectStore,
                                       final SchedulerService schedulerService,
                                       final String generalKey,
                                       final Supplier<Long> timeSupplier) {
    this.persistentObjectStore = persistentObjectStore;
    this.generalKey = generalKey;
    this.timeSupplier = timeSupplier;
    // Loading and the first cleanup run before any task is scheduled, so ids that expired while
    // the store sat unused are dropped at once and the periodic tasks always see the loaded map.
    this.data = loadFromPersistentObjectStore();
    cleanUp();

    this.scheduler = schedulerService.cpuLightScheduler(config().withName(SCHEDULER_NAME));

    this.persistenceScheduledFuture =
        scheduler.scheduleAtFixedRate(this::persist, SYNC_INTERVAL_IN_SECONDS, SYNC_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    this.expirationScheduledFuture =
        scheduler.scheduleAtFixedRate(this::cleanUp, CLEANUP_INTERVAL_IN_SECONDS, CLEANUP_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
  }

  @Override
  public void addSuccessfullyProcessedEventId(final String topicName, final long value) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName);

    // A new set is created and stored atomically only for the first id of a topic. Later adds
    // mutate the stored set in place, and the put below stores it again.
    Set<ExpirableKey> processedEventIds =
        (Set<ExpirableKey>) data.computeIfAbsent(key, k -> new ConcurrentSkipListSet<ExpirableKey>());

    // The set orders by stored value, so adding an id that is already present leaves the earlier
    // entry and its older timestamp unchanged.
    processedEventIds.add(new ExpirableKey(timeSupplier.get(), value));
    logger.debug("addSuccessfullyProcessedEventId",
                 () -> quickMap(new Object[][] {
                     {SYNC_INTERVAL, SYNC_INTERVAL_IN_SECONDS},
                     {GENERAL_KEY, this.generalKey},
                     {KEY, key},
                     {VALUE, value}}));
    data.put(key, (Serializable) processedEventIds);
  }

  @Override
  public void addLowestFailedEventId(String topicName, long value) {
    String key = getTwoPartStoreKey(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName);
    logger.debug("addLowestFailedEventId",
                 () -> quickMap(new Object[][] {
                     {SYNC_INTERVAL, SYNC_INTERVAL_IN_SECONDS},
                     {GENERAL_KEY, this.generalKey},
                     {KEY, key},
                     {VALUE, value}}));
    // Replaces any earlier value for the topic, and the fresh timestamp restarts its retention
    // period.
    this.data.put(key, new ExpirableKey(timeSupplier.get(), value));
  }

  @Override
  public Optional<TreeSet<Long>> getSuccessfullyProcessedEventIds(String topicName) {
    String key = getTwoPartStoreKey(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName);
    ConcurrentSkipListSet<ExpirableKey> processedIds = (ConcurrentSkipListSet<ExpirableKey>) this.data.get(key);

    // Builds a new TreeSet of plain ids, so changes by the caller do not touch the stored set; a
    // topic with no entry gives an empty Optional.
    TreeSet<Long> results = (processedIds != null)
        ? processedIds.stream()
            .map(ExpirableKey::getStoredValue)
            .collect(Collectors.toCollection(TreeSet::new))
        : null;

    logger.debug("getSuccessfullyProcessedEventIds",
                 () -> quickMap(new Object[][] {
                     {SYNC_INTERVAL, SYNC_INTERVAL_IN_SECONDS},
                     {GENERAL_KEY, this.generalKey},
                     {KEY, key},
                     {RESULT, results}}));
    return Optional.ofNullable(results);
  }

  @Override
  public Optional<Long> getBiggestProcessedEventId(String topicName) {
    String key = getTwoPartStoreKey(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName);
    ConcurrentSkipListSet<ExpirableKey> processedIds = (ConcurrentSkipListSet<ExpirableKey>) this.data.get(key);

    // The first element of the descending set is the biggest id because the set orders by stored
    // value. An empty set gives no result.
    Long result = (processedIds != null)
        ? processedIds.descendingSet().stream().findFirst().map(ExpirableKey::getStoredValue).orElse(null)
        : null;
    logger.debug("getBiggestProcessedEventId",
                 () -> quickMap(new Object[][] {
                     {SYNC_INTERVAL, SYNC_INTERVAL_IN_SECONDS},
                     {GENERAL_KEY, this.generalKey},
                     {KEY, key},
                     {RESULT, result}}));
    return Optional.ofNullable(result);
  }

  @Override
  public Optional<Long> getLowestFailedEventId(String topicName) {
    String key = getTwoPartStoreKey(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName);
    // A single key per topic, so no ordering is needed here; an absent key gives an empty
    // Optional.
    ExpirableKey lowestFailedEventId = (ExpirableKey) this.data.get(key);

    Long result = lowestFailedEventId == null ? null : lowestFailedEventId.getStoredValue();
    logger.debug("getLowestFailedEventId",
                 () -> quickMap(new Object[][] {
                     {SYNC_INTERVAL, SYNC_INTERVAL_IN_SECONDS},
                     {GENERAL_KEY, this.generalKey},
                     {KEY, key},
                     {RESULT, result}}));
    return Optional.ofNullable(result);
  }

  @Override
  public void deleteLowestFailedEventId(final String topicName) {
    String key = getTwoPartStoreKey(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName);
    // remove returns the previous value, or null when the topic had none, and that is what is
    // logged.
    Serializable result = this.data.remove(key);
    logger.debug("deleteLowestFailedEventId",
                 () -> quickMap(new Object[][] {
                     {SYNC_INTERVAL, SYNC_INTERVAL_IN_SECONDS},
                     {GENERAL_KEY, this.generalKey},
                     {KEY, key},
                     {RESULT, result}}));
  }

  @Override
  public void dispose() {
    logger.debug("Disposing the InMemoryStorageWithMap scheduler");

    // cancel(false) lets a run already in progress finish instead of interrupting it.
    expirationScheduledFuture.cancel(false);
    persistenceScheduledFuture.cancel(false);
    scheduler.stop();

    // Cleanup runs before the final write so expired ids are not saved.
    cleanUp();
    persist();
  }

  /**
   * Writes the entire map, not just the changes, so each run replaces the stored copy.
   */
  private void persist() {
    logger.trace(ConnectorLogger.TraceKeywords.PERSISTING,
                 "in-memory data to the object store",
                 () -> quickMap(
                                SYNC_INTERVAL, SYNC_INTERVAL_IN_SECONDS,
                                GENERAL_KEY, this.generalKey,
                                "data", this.data));

    try {
      this.persistentObjectStore.upsert(this.generalKey, this.data);
    } catch (ObjectStoreException e) {
      logger.warn("persist the in-memory data to the objectStore",
                  AN_EXCEPTION_HAS_OCCURRED,
                  format("Will retry in %s seconds", SYNC_INTERVAL_IN_SECONDS),
                  e,
                  () -> quickMap(
                                 SYNC_INTERVAL, SYNC_INTERVAL_IN_SECONDS,
                                 GENERAL_KEY, this.generalKey,
                                 "data", this.data));
    }
  }

  private ConcurrentHashMap<String, Serializable> loadFromPersistentObjectStore() {
    ConcurrentHashMap<String, Serializable> result;

    try {
      Optional<Map<String, Serializable>> persistedData = persistentObjectStore.retrieve(generalKey);

      //noinspection unchecked
      result = persistedData.map(ConcurrentHashMap::new).orElseGet(ConcurrentHashMap::new);

      ConcurrentHashMap<String, Serializable> finalResult = result;
      logger.debug("Successfully loaded the persisted data", () -> quickMap("data", finalResult));
    } catch (ObjectStoreException e) {
      logger.warn("load data from the persistent object store",
                  AN_EXCEPTION_HAS_OCCURRED,
                  "Starting with empty database",
                  e);
      // A read failure is not fatal: the store starts with no ids and will overwrite the stored
      // copy at the first persist.
      result = new ConcurrentHashMap<>();
    }

    return result;
  }

  /**
   * Every failure is caught and logged, because an exception escaping a fixed-rate task would
   * cancel its later runs.
   */
  private void cleanUp() {
    long currentMillis = timeSupplier.get();
    logger.debug("Running the expiration thread",
                 () -> quickMap("cleanupIntervalInSeconds",
                                CLEANUP_INTERVAL_IN_SECONDS,
                                "retentionIntervalInMillis",
                                RETENTION_TIME_IN_MILLIS));

    try {
      // Expired entries are collected first and removed after the scan rather than during it.
      final List<Map.Entry<String, Serializable>> expiredEntries = new ArrayList<>();

      this.data.entrySet()
          .forEach(entry -> {
            // A single ExpirableKey expires as a whole entry, while a set is pruned id by id and
            // keeps its entry.
            if (entry.getValue() instanceof ExpirableKey
                && isExpired(((ExpirableKey) entry.getValue()).getCreatedTimestamp(), currentMillis)) {
              expiredEntries.add(entry);
            } else if (entry.getValue() instanceof Set) {
              Set<ExpirableKey> parentSet = (Set<ExpirableKey>) entry.getValue();
              Set<ExpirableKey> expiredIds = parentSet.stream()
                  .filter(id -> isExpired(id.getCreatedTimestamp(), currentMillis))
                  .collect(Collectors.toSet());
              // Expired ids are removed first. A set left empty is dropped as a whole entry, unless
              // an id is added to it meanwhile. Example: 3 ids, 3 expired, so the key is
              // removed.
              parentSet.removeAll(expiredIds);
              if (parentSet.isEmpty()) {
                // Returning null removes the key, and the identity check keeps any set that
                // replaced this one after the scan.
                this.data.computeIfPresent(entry.getKey(),
                                           (k, v) -> v == parentSet && parentSet.isEmpty() ? null : v);
              }
              logger.debug("Found " + expiredIds.size() + " expired successfully processed event ids",
                           () -> quickMap("key", entry.getKey(),
                                          "expiredIds", expiredIds));
            }
          });

      if (!expiredEntries.isEmpty()) {
        logger.debug("Found " + expiredEntries.size() + " expired keys",
                     () -> quickMap("expiredKeys", expiredEntries.stream()
                         .map(Map.Entry::getKey)
                         .collect(Collectors.toList())));
        // Removal matches key and value, so an entry whose value was replaced after the scan no
        // longer matches and stays.
        this.data.entrySet()
            .removeAll(expiredEntries);
      }
    } catch (Exception e) {
      logger.warn("complete the cleanUp procedure",
                  AN_EXCEPTION_HAS_OCCURRED,
                  "Will retry",
                  e,
                  () -> quickMap("cleanuIntervalInSeconds",
                                 CLEANUP_INTERVAL_IN_SECONDS,
                                 "retentionIntervalInMillis",
                                 RETENTION_TIME_IN_MILLIS));
    }
  }

  /**
   * Example: an id created at 1000 is expired at 259201000, where the difference equals the
   * retention exactly, but not at 259200999.
   */
  private static boolean isExpired(long createdTime, long nowTime) {
    return nowTime - createdTime >= RETENTION_TIME_IN_MILLIS;
  }

}
