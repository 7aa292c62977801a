package org.mule.extension.salesforce.internal.service.streaming.persistence;

import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.newInstance;
import static org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl.quickMap;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStoreException;

/**
 * Stores data up to three days in a ConcurrentHashMap and automatically persists it every second to a
 * {@link SynchronizedObjectStore} so it can be restored when the source is started.
 *
 * Upon creation, the data is loaded to memory and an expiration thread is started in order to keep the data being
 * stored to a three day maximum.
 *
 * Before the data is loaded, an {@link ObjectStoreDataMigrator} migrates the streaming sources data to the current
 * format.
 */
public class InMemoryStorageWithExpiration implements StreamingObjectStore {

  private static final ConnectorLogger logger = newInstance(InMemoryStorageWithExpiration.class);
  public static final String SCHEDULER_NAME = "InMemoryStorageWithExpirationScheduler";

  private static final String SYNC_INTERVAL = "syncInterval";
  private static final String GENERAL_KEY = "generalKey";
  private static final String KEY = "key";
  private static final String VALUE = "value";
  private static final String RESULT = "result";
  private static final String AN_EXCEPTION_HAS_OCCURRED = "an exception has occurred";

  private final SynchronizedObjectStore persistentObjectStore;
  private final String generalKey;
  private final ConcurrentHashMap<String, Serializable> data;

  private final Scheduler scheduler;
  private final ScheduledFuture<?> persistenceScheduledFuture;
  private final ScheduledFuture<?> expirationScheduledFuture;
  private final Supplier<Long> timeSupplier;

  public InMemoryStorageWithExpiration(SynchronizedObjectStore persistentObjectStore, SchedulerService schedulerService,
                                       ObjectStoreDataMigrator objectStoreDataMigrator,
                                       String generalKey) {
    this(persistentObjectStore, schedulerService, objectStoreDataMigrator, generalKey,
         () -> Instant.now().toEpochMilli());
  }

  public InMemoryStorageWithExpiration(SynchronizedObjectStore persistentObjectStore, SchedulerService schedulerService,
                                       ObjectStoreDataMigrator objectStoreDataMigrator,
                                       String generalKey, Supplier<Long> timeSupplier) {
    logger.debug("Creating a new InMemoryStorageWithMap");
    this.persistentObjectStore = persistentObjectStore;
    this.generalKey = generalKey;
    this.timeSupplier = timeSupplier;

    // Migration runs before loading so the loaded data is already in the current format.
    objectStoreDataMigrator.migrateStreamingSourcesData();
    this.data = loadFromPersistentObjectStore();
    // This runs once before the schedules start. Expired entries in the persisted data are dropped
    // now rather than after the first 180-second delay.
    cleanUp();
    // Both periodic tasks share this scheduler, which dispose stops.
    this.scheduler = schedulerService.cpuLightScheduler(SchedulerConfig.config().withName(SCHEDULER_NAME));
    // persist every second
    persistenceScheduledFuture = scheduler.scheduleAtFixedRate(this::persist, 1L,
                                                               1L, TimeUnit.SECONDS);
    // expire old entries every three minutes
    expirationScheduledFuture =
        this.scheduler.scheduleAtFixedRate(this::cleanUp, CLEANUP_INTERVAL_SECONDS, CLEANUP_INTERVAL_SECONDS,
                                           TimeUnit.SECONDS);
  }

  /**
   * Add the id to the successfully processed ids collection for the given Topic
   *
   * @param topicName the topic name
   * @param id        the id being added
   */
  @Override
  public void addSuccessfullyProcessedEventId(String topicName, long id) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName);
    // The set is created on the first id for a topic, and the id is added to it atomically with the
    // map entry. The put below puts back the same object.
    Set<ExpirableKey> processedEventIds = (Set<ExpirableKey>) data.compute(key, (k, v) -> {
      Set<ExpirableKey> ids = v != null ? (ConcurrentSkipListSet<ExpirableKey>) v : new ConcurrentSkipListSet<>();
      // An id already present keeps its original timestamp, since the set orders by stored value
      // only.
      ids.add(new ExpirableKey(timeSupplier.get(), id));
      return (Serializable) ids;
    });
    logger.debug("addSuccessfullyProcessedEventId",
                 () -> quickMap(new Object[][] {{SYNC_INTERVAL, 1L}, {GENERAL_KEY, generalKey}, {KEY, key}, {VALUE, id}}));
    data.put(key, (Serializable) processedEventIds);
  }

  /**
   * Stores the lowest failed id
   *
   * @param topicName the topic name
   * @param id        the id being updated
   */
  @Override
  public void addLowestFailedEventId(String topicName, long id) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName);
    logger.debug("addLowestFailedEventId",
                 () -> quickMap(new Object[][] {{SYNC_INTERVAL, 1L}, {GENERAL_KEY, generalKey}, {KEY, key}, {VALUE, id}}));
    // This overwrites unconditionally and does not compare with the stored id, so the caller must
    // pass the lowest one.
    data.put(key, new ExpirableKey(timeSupplier.get(), id));
  }

  /**
   * @param topicName the topic name
   * @return a list containing all the successfully processed Event Ids for the topic regardless of them being contiguous or not
   */
  @Override
  public Optional<TreeSet<Long>> getSuccessfullyProcessedEventIds(String topicName) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName);
    Set<ExpirableKey> processedIds = (ConcurrentSkipListSet<ExpirableKey>) data.get(key);
    TreeSet<Long> results =
        processedIds != null ? processedIds.stream().map(ExpirableKey::getStoredValue)
            .collect(Collectors.toCollection(TreeSet::new)) : null;
    logger.debug("getSuccessfullyProcessedEventIds",
                 () -> quickMap(new Object[][] {{SYNC_INTERVAL, 1L}, {GENERAL_KEY, generalKey}, {KEY, key},
                     {RESULT, results}}));
    return Optional.ofNullable(results);
  }

  @Override
  public Optional<Long> getBiggestProcessedEventId(String topicName) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.PROCESSED_EVENT_IDS, topicName);
    ConcurrentSkipListSet<ExpirableKey> processedIds = (ConcurrentSkipListSet<ExpirableKey>) data.get(key);
    // The first element of the descending iterator is the highest id because the set orders by
    // stored value. An empty set yields no id.
    Iterator<ExpirableKey> descending = processedIds != null ? processedIds.descendingIterator() : null;
    Long result = descending != null && descending.hasNext() ? descending.next().getStoredValue() : null;
    logger.debug("getBiggestProcessedEventId",
                 () -> quickMap(new Object[][] {{SYNC_INTERVAL, 1L}, {GENERAL_KEY, generalKey}, {KEY, key},
                     {RESULT, result}}));
    return Optional.ofNullable(result);
  }

  /**
   *
   * @param topicName the topic name
   * @return last (lowest id) error in replication
   */
  @Override
  public Optional<Long> getLowestFailedEventId(String topicName) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName);
    ExpirableKey lowestFailedEventId = (ExpirableKey) data.get(key);
    Long result = (lowestFailedEventId == null) ? null : lowestFailedEventId.getStoredValue();
    logger.debug("getLowestFailedEventId",
                 () -> quickMap(new Object[][] {{SYNC_INTERVAL, 1L}, {GENERAL_KEY, generalKey}, {KEY, key},
                     {RESULT, result}}));
    return Optional.ofNullable(result);
  }

  /**
   * Removes an error Id from the database
   *
   * @param topicName the topic name
   */
  @Override
  public void deleteLowestFailedEventId(String topicName) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.LOWEST_FAILED_EVENT_ID, topicName);
    // remove returns the previous value, or null if there was none. The value is only logged.
    Serializable result = data.remove(key);
    logger.debug("deleteLowestFailedEventId",
                 () -> quickMap(new Object[][] {{SYNC_INTERVAL, 1L}, {GENERAL_KEY, generalKey}, {KEY, key},
                     {RESULT, result}}));
  }

  @Override
  public void dispose() {
    logger.debug("Disposing the InMemoryStorageWithMap scheduler");
    // cancel(false) lets a running persist or cleanUp finish. The final cleanUp and persist then
    // run on the calling thread, cleanUp first so expired entries are not written.
    expirationScheduledFuture.cancel(false);
    persistenceScheduledFuture.cancel(false);
    scheduler.stop();
    cleanUp(); //clean up the data before closing
    persist(); //persist latest data before closing
  }

  private void persist() {
    logger.trace(ConnectorLogger.TraceKeywords.PERSISTING, "in-memory data to the object store",
                 () -> quickMap(SYNC_INTERVAL, 1L, GENERAL_KEY, generalKey, "data", data));
    try {
      // The whole map is written under the single generalKey. On ObjectStoreException the next
      // one-second tick retries.
      persistentObjectStore.upsert(generalKey, data);
    } catch (ObjectStoreException e) {
      logger.warn("persist the in-memory data to the objectStore", AN_EXCEPTION_HAS_OCCURRED,
                  String.format("Will retry in %s seconds", 1L), e,
                  () -> quickMap(SYNC_INTERVAL, 1L, GENERAL_KEY, generalKey, "data", data));
    }
  }

  private ConcurrentHashMap<String, Serializable> loadFromPersistentObjectStore() {
    ConcurrentHashMap<String, Serializable> result;
    try {
      Optional<Map<String, Serializable>> persistedData = persistentObjectStore.retrieve(generalKey);
      // Missing stored data yields an empty map. Stored data is copied into a new
      // ConcurrentHashMap.
      result = persistedData.map(ConcurrentHashMap::new).orElseGet(ConcurrentHashMap::new);
      ConcurrentHashMap<String, Serializable> finalResult = result;
      logger.debug("Successfully loaded the persisted data", () -> quickMap("data", finalResult));
    } catch (ObjectStoreException e) {
      logger.warn("load data from the persistent object store", AN_EXCEPTION_HAS_OCCURRED,
                  "Starting with empty database", e);
      // The next persist then writes this empty map under generalKey.
      result = new ConcurrentHashMap<>();
    }
    return result;
  }

  private void cleanUp() {
    // The time is read once so every entry is judged against the same instant.
    long currentMillis = timeSupplier.get();
    logger.debug("Running the expiration thread",
                 () -> quickMap("cleanupIntervalInSeconds", CLEANUP_INTERVAL_SECONDS, "retentionIntervalInMillis",
                                RETENTION_INTERVAL_MILLIS));
    try {
      // Expired entries are collected first and removed after the traversal.
      List<Map.Entry<String, Serializable>> expiredEntries = new ArrayList<>();
      data.entrySet().forEach(p -> {
        if (p.getValue() instanceof ExpirableKey && isExpired(((ExpirableKey) p.getValue()).getCreatedTimestamp(), currentMillis)) {
          expiredEntries.add(p);
        } else if ((p.getValue() instanceof Set)) {
          Set<ExpirableKey> parentSet = (Set<ExpirableKey>) p.getValue();
          Set<ExpirableKey> expiredIds =
              parentSet.stream().filter(q -> isExpired(q.getCreatedTimestamp(), currentMillis)).collect(Collectors.toSet());
          // Expired ids are removed in place from the live set, so partly expired sets stay in the
          // map.
          parentSet.removeAll(expiredIds);
          // A set left empty drops its whole entry, unless an id was added to it meanwhile.
          if (parentSet.isEmpty()) {
            data.computeIfPresent(p.getKey(), (k, v) -> v == parentSet && parentSet.isEmpty() ? null : v);
          }
          logger.debug("Found " + expiredIds.size() + " expired successfully processed event ids",
                       () -> quickMap(KEY, p.getKey(), "expiredIds", expiredIds));
        }
      });

      if (!expiredEntries.isEmpty()) {
        logger.debug("Found " + expiredEntries.size() + " expired keys",
                     () -> quickMap("expiredKeys", expiredEntries.stream().map(Map.Entry::getKey)
                         .collect(Collectors.toList())));
        // An entry is removed only while its key still maps to the collected value. A failed id
        // replaced since collection therefore survives.
        data.entrySet().removeAll(expiredEntries);
      }

    } catch (Exception e) {
      logger.warn("complete the cleanUp procedure", AN_EXCEPTION_HAS_OCCURRED, "Will retry", e,
                  () -> quickMap("cleanuIntervalInSeconds", CLEANUP_INTERVAL_SECONDS, "retentionIntervalInMillis",
                                 RETENTION_INTERVAL_MILLIS));
    }
  }

  // entries are kept for three days
  private static boolean isExpired(long createdTime, long nowTime) {
    // With >=, an entry exactly three days old counts as expired.
    return nowTime - createdTime >= RETENTION_INTERVAL_MILLIS;
  }
}
