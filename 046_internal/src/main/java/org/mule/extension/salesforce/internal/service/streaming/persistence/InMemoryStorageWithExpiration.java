/*
 * Keeps replay bookkeeping per topic in a concurrent map. Each key is built from an ObjectStoreKey
 * and the topic name. The highest processed event ID is stored as a single ExpirableKey, and
 * failed event IDs as a skip-list set of ExpirableKeys ordered by value. At construction the map
 * is loaded from the persistent store under generalKey and cleaned once. After that a CPU-light
 * scheduler writes it back whole every second and prunes it every 180 seconds. Entries whose
 * timestamp is three days old or more are dropped, and failed-ID sets that become empty are
 * removed from the map. dispose stops both tasks, then runs one last cleanup and persist.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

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

import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStoreException;

/**
 * An in memory implementation of the replay storage with expiration capabilities.
 * <p>
 * Stores the replay ID in a map that is periodically synchronized with a persistent
 * {@link SynchronizedObjectStore}.
 * <p>
 * Expiration is implemented by removing from the map entries that have a timestamp older
 * than n days and not dynamic data.
 */
public class InMemoryStorageWithExpiration implements StreamingObjectStore {

  private static final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(InMemoryStorageWithExpiration.class);
  
  // Scheduler related constants
  public static final String SCHEDULER_NAME = "InMemoryStorageWithExpirationScheduler";
  /**
   * Seconds between writes of the whole map to the persistent store, and also the delay before the
   * first write.
   */
  private static final long SYNC_INTERVAL = 1;
  /**
   * Seconds between cleanup runs and before the first scheduled one, i.e. every 3 minutes.
   */
  private static final long CLEANUP_INTERVAL = 180;
  /**
   * 3 days is 259,200,000 ms; an entry created at time t is expired at any time equal to or later
   * than t + 259,200,000.
   */
  private static final long RETENTION_MILLIS = TimeUnit.DAYS.toMillis(3);


  // Logging related constants
  private static final String SYNC_INTERVAL_STR = "syncInterval";
  private static final String GENERAL_KEY = "generalKey";
  private static final String KEY = "key";
  private static final String VALUE = "value";
  private static final String RESULT = "result";
  private static final String AN_EXCEPTION_HAS_OCCURRED = "an exception has occurred";

  private final SynchronizedObjectStore persistentObjectStore;
  /**
   * All topics share this one persistent-store key; the entire map is stored and loaded as a
   * single value under it.
   */
  private final String generalKey;
  /**
   * Values are either an ExpirableKey for highest-processed keys or a
   * ConcurrentSkipListSet<ExpirableKey> for failed-ID keys. The accessors cast to these types, and
   * cleanUp ignores values of any other type.
   */
  private final ConcurrentHashMap<String, Serializable> data;
  private final Scheduler scheduler;
  /**
   * Kept so dispose can cancel the periodic persist before the scheduler is stopped.
   */
  private final ScheduledFuture<?> persistenceScheduledFuture;
  private final ScheduledFuture<?> expirationScheduledFuture;
  /**
   * Supplies epoch milliseconds both for new entry timestamps and for the current time in cleanUp,
   * so a custom supplier controls expiry completely.
   */
  private final Supplier<Long> timeSupplier;

  /**
   * Ctor.
   *
   * @param persistentObjectStore A persistence storage to keep updated with the in memory map
   * @param schedulerService      The service scheduler to be used
   * @param generalKey            The key to be used in persistentObjectStore to store the data
   */
  public InMemoryStorageWithExpiration(final SynchronizedObjectStore persistentObjectStore,
                                       final SchedulerService schedulerService,
                                       final String generalKey) {
    // Uses the wall clock in epoch milliseconds as the time source.
    this(persistentObjectStore, schedulerService, generalKey, () -> Instant.now().toEpochMilli());
  }

  /**
   * Ctor with a custom time source.
   *
   * @param persistentObjectStore A persistence storage to keep updated with the in memory map
   * @param schedulerService      The service scheduler to be used
   * @param generalKey            The key to be used in persistentObjectStore to store the data
   * @param timeSupplier          A epochMillis supplier to be used to timestamp the expirable keys
   */
  public InMemoryStorageWithExpiration(final SynchronizedObjectStore persistentObjectStore,
                                       final SchedulerService schedulerService,
                                       final String generalKey,
                                       final Supplier<Long> timeSupplier) {
    this.persistentObjectStore = persistentObjectStore;
    this.generalKey = generalKey;
    this.timeSupplier = timeSupplier;
    // data must be assigned before cleanUp, which iterates it. Expired entries carried over from
    // the persistent store are dropped before the scheduler starts.
    this.data = loadFromPersistentObjectStore();
    this.cleanUp();
    this.scheduler =
        schedulerService.cpuLightScheduler(SchedulerConfig.config().withName(InMemoryStorageWithExpiration.SCHEDULER_NAME));
    // Fixed-rate scheduling with equal initial delay and period, so the first persist happens one
    // second after construction.
    this.persistenceScheduledFuture =
        this.scheduler.scheduleAtFixedRate(this::persist, SYNC_INTERVAL, SYNC_INTERVAL, TimeUnit.SECONDS);
    this.expirationScheduledFuture =
        this.scheduler.scheduleAtFixedRate(this::cleanUp, CLEANUP_INTERVAL, CLEANUP_INTERVAL, TimeUnit.SECONDS);
  }

  @Override
  public void addHighestProcessedEventId(final String topicName, final long value) {
    // The key joins the record kind with the topic, so highest-processed and failed data for the
    // same topic sit under different map keys.
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.HIGHEST_PROCESSED_EVENT_ID, topicName);

    logger.debug("addHighestProcessedEventId",
                 () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                                                                {SYNC_INTERVAL_STR, SYNC_INTERVAL},
                                                                {GENERAL_KEY, generalKey},
                                                                {KEY, key},
                                                                {VALUE, value}
                                                            }));

    // Overwrites whatever was stored without comparing values, and resets the timestamp, so expiry
    // counts from the last update.
    data.put(key, new ExpirableKey(this.timeSupplier.get(), value));
  }

  @Override
  public void addFailedEventId(final String topicName, final long value) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.FAILED_EVENT_IDS_LIST, topicName);
    // Creates and registers an empty skip-list set on the first failure for a topic, with the set
    // ordered through ExpirableKey.compareTo.
    ConcurrentSkipListSet<ExpirableKey> failedEventIds =
        (ConcurrentSkipListSet<ExpirableKey>) data.computeIfAbsent(key, k -> new ConcurrentSkipListSet<ExpirableKey>());

    // If this value is already present the add does nothing, because the set compares by value
    // only, and the earlier timestamp stays.
    failedEventIds.add(new ExpirableKey(this.timeSupplier.get(), value));


    logger.debug("addFailedEventId",
                 () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                                                                {SYNC_INTERVAL_STR, SYNC_INTERVAL},
                                                                {GENERAL_KEY, generalKey},
                                                                {KEY, key},
                                                                {VALUE, value},
                                                                {ObjectStoreKey.FAILED_EVENT_IDS_LIST.getKey(), failedEventIds}
                                                            }));

    // Puts back the same instance, in case the emptied set was removed from the map meanwhile.
    data.put(key, failedEventIds);
  }

  @Override
  public Optional<Long> getHighestProcessedEventId(final String topicName) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.HIGHEST_PROCESSED_EVENT_ID, topicName);
    // A null result means no highest ID was ever stored for the topic, or it expired and was
    // removed by cleanUp.
    ExpirableKey biggestProcessedEventId = (ExpirableKey) data.get(key);
    Long result = (biggestProcessedEventId == null) ? null : biggestProcessedEventId.getStoredValue();

    logger.debug("getHighestProcessedEventId",
                 () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                                                                {SYNC_INTERVAL_STR, SYNC_INTERVAL},
                                                                {GENERAL_KEY, generalKey},
                                                                {KEY, key},
                                                                {RESULT, result}
                                                            }));

    return Optional.ofNullable(result);
  }

  @Override
  public Optional<Long> getLowestFailedEventId(final String topicName) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.FAILED_EVENT_IDS_LIST, topicName);
    ConcurrentSkipListSet<ExpirableKey> failedEventIds = (ConcurrentSkipListSet<ExpirableKey>) data.get(key);
    // first() gives the smallest stored value because of the value ordering; e.g. a set holding
    // 12, 7 and 30 yields 7. The size check avoids calling first() on a set that has been emptied
    // but not yet removed from the map.
    Long result = (failedEventIds != null && failedEventIds.size() > 0) ? failedEventIds.first().getStoredValue() : null;

    logger.debug("getLowestFailedEventId",
                 () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                                                                {SYNC_INTERVAL_STR, SYNC_INTERVAL},
                                                                {GENERAL_KEY, generalKey},
                                                                {KEY, key},
                                                                {RESULT, result},
                                                                {ObjectStoreKey.FAILED_EVENT_IDS_LIST.getKey(),
                                                                    (failedEventIds == null) ? "empty" : failedEventIds}
                                                            }));

    return Optional.ofNullable(result);
  }

  @Override
  public boolean deleteFailedEventId(final String topicName, final long value) {
    String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.FAILED_EVENT_IDS_LIST, topicName);
    ConcurrentSkipListSet<ExpirableKey> failedEventIds = (ConcurrentSkipListSet<ExpirableKey>) data.get(key);

    logger.debug("deleteFailedEventId",
                 () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                                                                {SYNC_INTERVAL_STR, SYNC_INTERVAL},
                                                                {GENERAL_KEY, generalKey},
                                                                {KEY, key},
                                                                {VALUE, value},
                                                                {ObjectStoreKey.FAILED_EVENT_IDS_LIST.getKey(),
                                                                    (failedEventIds == null) ? "empty" : failedEventIds}
                                                            }));

    // No set stored for this topic, so there is nothing to delete.
    if (failedEventIds == null) {
      return false;
    }
    // The timestamp 0 does not matter, because the set finds elements through compareTo on value
    // alone, so this removes the entry for value whatever its creation time.
    boolean isDeleted = failedEventIds.remove(new ExpirableKey(0, value));

    if (isDeleted) {
      logger.debug("Failed replay Id deleted from the list",
                   () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                                                                  {VALUE, value},
                                                                  {"failedIds", failedEventIds}
                                                              }));

      // This must be after the removal of the value from the set.
      if (failedEventIds.isEmpty()) {
        // Dropping the key makes getFailedEventIds and getLowestFailedEventId report an empty
        // Optional. addFailedEventId puts its set back if it was working on this one at the same
        // time.
        data.remove(key);
      }
    }

    return isDeleted;
  }

  @Override
  public Optional<TreeSet<Long>> getFailedEventIds(final String topicName) {
    final String key = StreamingObjectStore.getTwoPartStoreKey(ObjectStoreKey.FAILED_EVENT_IDS_LIST, topicName);
    final Set<ExpirableKey> failedIds = (ConcurrentSkipListSet<ExpirableKey>) data.get(key);
    // Copies the stored values into a new sorted TreeSet of Longs. It gives null when no set is
    // stored and an empty TreeSet when the stored set is empty.
    final TreeSet<Long> results =
        (failedIds != null) ? failedIds.stream().map(ExpirableKey::getStoredValue).collect(Collectors.toCollection(TreeSet::new))
            : null;

    logger.debug("getFailedEventIds",
                 () -> ConnectorLoggerImpl.quickMap(new Object[][] {
                                                                {SYNC_INTERVAL_STR, SYNC_INTERVAL},
                                                                {GENERAL_KEY, generalKey},
                                                                {KEY, key},
                                                                {RESULT, results},
                                                                {ObjectStoreKey.FAILED_EVENT_IDS_LIST.getKey(),
                                                                    (failedIds == null ? "empty" : failedIds)}
                                                            }));

    return Optional.ofNullable(results);
  }

  @Override
  public void dispose() {
    logger.debug("Disposing the InMemoryStorageWithMap scheduler");

    // cancel(false) lets a run already in progress finish. The final cleanUp and persist then run
    // on the calling thread, so the last state written has already been pruned.
    this.expirationScheduledFuture.cancel(false);
    this.persistenceScheduledFuture.cancel(false);
    this.scheduler.stop();

    this.cleanUp();
    this.persist();
  }

  private void persist() {

    logger.trace(ConnectorLogger.TraceKeywords.PERSISTING, "in-memory data to the object store", () -> ConnectorLoggerImpl
        .quickMap(SYNC_INTERVAL_STR, SYNC_INTERVAL, GENERAL_KEY, generalKey, "data", data));

    try {
      // Writes the live map under generalKey. An ObjectStoreException is only logged, and on the
      // scheduled path the next run a second later tries again.
      persistentObjectStore.upsert(generalKey, data);
    } catch (ObjectStoreException e) {
      logger
          .warn("persist the in-memory data to the objectStore", AN_EXCEPTION_HAS_OCCURRED,
                String.format("Will retry in %s seconds", SYNC_INTERVAL), e,
                () -> ConnectorLoggerImpl
                    .quickMap(SYNC_INTERVAL_STR, SYNC_INTERVAL, GENERAL_KEY, generalKey, "data", data));
    }
  }

  @SuppressWarnings("Java8MapApi")
  private ConcurrentHashMap<String, Serializable> loadFromPersistentObjectStore() {
    ConcurrentHashMap<String, Serializable> result;

    try {
      Optional<Map<String, Serializable>> persistedData = persistentObjectStore.retrieve(generalKey);
      // Copies the retrieved map into a new ConcurrentHashMap, or starts with an empty one when
      // nothing was stored.
      result = persistedData.map(ConcurrentHashMap::new)
          .orElseGet(ConcurrentHashMap::new);

      // An effectively final copy for the logging lambda, since result is assigned again in the
      // catch branch.
      ConcurrentHashMap<String, Serializable> finalResult = result;
      logger.debug("Successfully loaded the persisted data", () -> ConnectorLoggerImpl.quickMap("data", finalResult));
    } catch (final Exception e) {
      logger
          .warn("load data from the persistent object store", AN_EXCEPTION_HAS_OCCURRED, "Starting with empty database", e);
      // Any failure while loading, including a bad stored value, leaves an empty map, so
      // construction goes on with no history.
      result = new ConcurrentHashMap<>();
    }

    return result;
  }

  /**
   * Runs at construction, on every scheduled expiration tick and once more in dispose.
   */
  private void cleanUp() {
    // One timestamp per run, so every entry is judged against the same instant.
    long currentMillis = this.timeSupplier.get();
    logger.debug("Running the expiration thread",
                 () -> ConnectorLoggerImpl.quickMap(
                                                    "cleanupIntervalInSeconds", CLEANUP_INTERVAL,
                                                    "retentionIntervalInMillis", RETENTION_MILLIS));
    try {
      // Expired single-value entries are collected during the iteration and removed from the map
      // only after it ends.
      List<Map.Entry<String, Serializable>> expiredEntries = new ArrayList<>();
      data.entrySet().forEach(p -> {
        if (p.getValue() instanceof ExpirableKey && isExpired(((ExpirableKey) p.getValue()).getCreatedTimestamp(), currentMillis)) {
          expiredEntries.add(p);
        } else if (p.getValue() instanceof Set) {
          final Set<ExpirableKey> parentSet = (Set<ExpirableKey>) p.getValue();
          final Set<ExpirableKey> expiredIds = parentSet.stream()
              .filter(q -> isExpired(q.getCreatedTimestamp(), currentMillis)).collect(Collectors.toSet());

          parentSet.removeAll(expiredIds);
          if (parentSet.isEmpty()) {
            // Removes the key only if it still maps to this same set and that set is still empty.
            // A set that was refilled or replaced by addFailedEventId in the meantime is left
            // alone; returning null from the remapping function deletes the entry.
            data.computeIfPresent(p.getKey(), (k, v) -> (v == parentSet && parentSet.isEmpty()) ? null : v);
          }

          logger.debug("Found " + expiredIds.size() + " expired successfully processed event ids",
                       () -> ConnectorLoggerImpl.quickMap("key", p.getKey(), "expiredIds", expiredIds));
        }
      });

      // Skipped when nothing expired, which also avoids the debug log.
      if (!expiredEntries.isEmpty()) {
        logger.debug("Found " + expiredEntries.size() + " expired keys",
                     () -> ConnectorLoggerImpl.quickMap("expiredKeys",
                                                        expiredEntries.stream().map(Map.Entry::getKey)
                                                            .collect(Collectors.toList())));
        data.entrySet().removeAll(expiredEntries);
      }
    } catch (final Exception e) {
      // An exception stops the rest of this run, and entries not yet checked wait for the next
      // scheduled run.
      logger.warn("complete the cleanUp procedure", AN_EXCEPTION_HAS_OCCURRED, "Will retry", e,
                  () -> ConnectorLoggerImpl.quickMap("cleanuIntervalInSeconds", CLEANUP_INTERVAL,
                                                     "retentionIntervalInMillis", RETENTION_MILLIS));
    }
  }

  private static boolean isExpired(final long createdTime, final long nowTime) {
    // The boundary is inclusive. With 259,200,000 ms retention, an entry created at 1,000 is
    // expired at now = 259,201,000 but not at 259,200,999.
    return (nowTime - createdTime) >= RETENTION_MILLIS;
  }
}
