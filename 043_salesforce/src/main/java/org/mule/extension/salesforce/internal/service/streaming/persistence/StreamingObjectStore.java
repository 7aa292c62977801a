/*
 * A contract for saving, reading and removing per-topic values by key kind, where each call can
 * fail with ObjectStoreException.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import java.io.Serializable;
import java.util.Optional;

import org.mule.runtime.api.store.ObjectStoreException;

public interface StreamingObjectStore {

  /**
   * Replaces any value already stored for the same key kind and topic.
   */
  void upsert(ObjectStoreKey storeKey, String topicName, Serializable value) throws ObjectStoreException;

  <T> Optional<T> get(ObjectStoreKey storeKey, String topicName) throws ObjectStoreException;

  void deleteKey(ObjectStoreKey storeKey, String topicName) throws ObjectStoreException;
}
