/*
 * Keeps streaming bookkeeping values in one persistent Mule object store, keying each entry by
 * username, topic and key kind. Each public call builds its key through getStoreKey and then runs
 * its store access inside the lock given at construction, so check-then-act sequences such as
 * contains, remove and store do not interleave with other holders of that lock. Writes replace any
 * earlier value, reads return an empty Optional when the key is absent, and deleting an absent key
 * does nothing.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import static java.lang.String.format;
import static java.util.Optional.empty;
import static java.util.Optional.of;

import java.io.Serializable;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.api.exception.ModuleException;

public class StreamingObjectStoreImpl implements StreamingObjectStore {

  public static final String PROCESSED_EVENTS_IDS = "processedEventsIds";
  public static final String LOWEST_FAILED_EVENT_ID = "lowestFailedEventId";

  /**
   * Entry time-to-live in milliseconds: 360,000,000 ms is 100 hours.
   */
  private static final long OBJECT_STORE_CACHE_LIFETIME = 360000000L;
  /**
   * Expired entries are looked for every 120,000 ms, that is two minutes.
   */
  private static final long OBJECT_STORE_EXPIRATION_CHECK_INTERVAL = 120000L;
  private static final String STREAMING_OBJECT_STORE = "StreamingObjectStore";

  /**
   * Entries from different users and topics share this store, so the username and topic prefix in
   * each key keeps them apart.
   */
  private final ObjectStore<Serializable> objectStore;
  private final String username;
  /**
   * Held around every store access; callers that supply the same lock serialise their accesses.
   */
  private final Lock lock;

  public StreamingObjectStoreImpl(String username, ObjectStoreManager objectStoreManager, Lock lock) {
    this.username = username;
    objectStore = objectStoreManager.getOrCreateObjectStore(STREAMING_OBJECT_STORE,
                                                            ObjectStoreSettings.builder()
                                                                .persistent(true)
                                                                .maxEntries(0)
                                                                .entryTtl(OBJECT_STORE_CACHE_LIFETIME)
                                                                .expirationInterval(OBJECT_STORE_EXPIRATION_CHECK_INTERVAL)
                                                                .build());
    this.lock = lock;
  }

  @Override
  public void upsert(ObjectStoreKey storeKey, String topicName, Serializable value) throws ObjectStoreException {
    final String key = getStoreKey(storeKey, topicName);
    lockAndRun(() -> storeValue(key, value));
  }

  @Override
  public <T> Optional<T> get(ObjectStoreKey storeKey, String topicName) throws ObjectStoreException {
    final String key = getStoreKey(storeKey, topicName);
    return lockAndGet(() -> getValue(key));
  }

  @Override
  public void deleteKey(ObjectStoreKey storeKey, String topicName) throws ObjectStoreException {
    final String key = getStoreKey(storeKey, topicName);
    lockAndRun(() -> {
      if (objectStore.contains(key)) {
        objectStore.remove(key);
      }
    });
  }

  /**
   * For example, username u, topic T and PROCESSED_EVENT_IDS give u_T_processedEventsIds.
   */
  private String getStoreKey(ObjectStoreKey storeKey, String topicName) {
    switch (storeKey) {
      case LOWEST_FAILED_EVENT_ID:
        return format("%s_%s_%s", username, topicName, LOWEST_FAILED_EVENT_ID);
      case PROCESSED_EVENT_IDS:
        return format("%s_%s_%s", username, topicName, PROCESSED_EVENTS_IDS);
      // Reached only by a key kind without a case above.
      default:
        throw new ModuleException(format("No action defined for ObjectStore key: %s.", storeKey), MuleErrors.CRITICAL);
    }
  }

  private <T> Optional<T> getValue(String key) throws ObjectStoreException {
    // The unchecked cast lets the caller pick T; a stored value of another type fails with
    // ClassCastException where the caller uses it.
    return objectStore.contains(key) ? of((T) objectStore.retrieve(key)) : empty();
  }

  private void storeValue(String key, Serializable value) throws ObjectStoreException {
    // The Mule object store refuses to store over an existing key, so the old entry is removed
    // first.
    if (objectStore.contains(key)) {
      objectStore.remove(key);
    }
    objectStore.store(key, value);
  }

  private void lockAndRun(StreamingObjectStoreProcedure code) throws ObjectStoreException {
    try {
      lock.lock();
      code.execute();
    } finally {
      lock.unlock();
    }
  }

  private <T> T lockAndGet(StreamingObjectStoreFunction<T> func) throws ObjectStoreException {
    try {
      lock.lock();
      return func.get();
    } finally {
      lock.unlock();
    }
  }
}
