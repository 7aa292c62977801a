/*
 * Wraps a Mule ObjectStore so each read or write runs inside the SynchronousExecutor's lock. This
 * makes every contains check and the call that follows it a single step for all callers sharing
 * that executor.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;

/**
 * Class that implements the basic CRUD operations for the
 * persistent ObjectStore associated with the StreamingSource
 *
 */
public class SynchronizedObjectStoreImpl implements SynchronizedObjectStore {

  private final ObjectStore<Serializable> objectStore;
  private final SynchronousExecutor synchronousExecutor;

  public SynchronizedObjectStoreImpl(ObjectStore<Serializable> objectStore, SynchronousExecutor synchronousExecutor) {
    this.objectStore = objectStore;
    this.synchronousExecutor = synchronousExecutor;
  }

  @Override
  public void upsert(String key, Serializable newMap) throws ObjectStoreException {
    // Removing an existing key first makes store act as a replacement of the old value.
    synchronousExecutor.lockAndRun(() -> {
      if (objectStore.contains(key)) {
        objectStore.remove(key);
      }
      objectStore.store(key, newMap);
    });
  }

  @Override
  public <T> Optional<T> retrieve(String key) throws ObjectStoreException {
    // Checks contains before retrieve, so a missing key gives Optional.empty; the cast to T is
    // unchecked, so a wrong type surfaces at the caller.
    return synchronousExecutor.lockAndGet(() -> objectStore.contains(key) ? Optional.of((T) objectStore.retrieve(key))
        : Optional.empty());
  }

  @Override
  public void remove(String key) throws ObjectStoreException {
    // Absent keys are ignored, so a second remove of the same key does nothing.
    synchronousExecutor.lockAndRun(() -> {
      if (objectStore.contains(key)) {
        objectStore.remove(key);
      }
    });
  }

  @Override
  public Map<String, Serializable> retrieveAll() throws ObjectStoreException {
    return synchronousExecutor.lockAndGet(objectStore::retrieveAll);
  }

  @Override
  public boolean containsKey(String key) throws ObjectStoreException {
    return synchronousExecutor.lockAndGet(() -> objectStore.contains(key));
  }

}
