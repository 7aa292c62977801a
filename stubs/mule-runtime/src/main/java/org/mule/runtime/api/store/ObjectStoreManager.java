package org.mule.runtime.api.store;

import java.io.Serializable;

/** Stand-in for the host's object store registry. */
public interface ObjectStoreManager {

  <T extends ObjectStore<? extends Serializable>> T getObjectStore(String name);

  <T extends ObjectStore<? extends Serializable>> T createObjectStore(String name, ObjectStoreSettings settings);

  <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name, ObjectStoreSettings settings);

  void disposeStore(String name) throws ObjectStoreException;
}
