/*
 * Store operations used by ObjectStoreDataMigrator; SynchronizedObjectStoreImpl backs each one
 * with a Mule ObjectStore call made while holding a lock.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import static java.util.concurrent.TimeUnit.MINUTES;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.store.ObjectStoreException;

/**
 * Interface for StreamingObjectStore synchronized methods for
 * easier unit tests
 *
 */
public interface SynchronizedObjectStore {

  long OBJECT_STORE_CACHE_LIFETIME = 360000000L;
  /**
   * Two minutes expressed in milliseconds, that is 120000.
   */
  long OBJECT_STORE_EXPIRATION_CHECK_INTERVAL = MINUTES.toMillis(2);

  /**
   * Replaces any value already under key; despite the parameter name, the value can be any
   * Serializable.
   */
  void upsert(String key, Serializable newMap) throws ObjectStoreException;

  <T> Optional<T> retrieve(String key) throws ObjectStoreException;

  void remove(String key) throws ObjectStoreException;

  Map<String, Serializable> retrieveAll() throws ObjectStoreException;

  boolean containsKey(String key) throws ObjectStoreException;

}
