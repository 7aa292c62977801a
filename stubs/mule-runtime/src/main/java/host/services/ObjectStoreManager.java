package host.services;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreSettings;

/** The runner's object stores: named in-memory maps, kept for the life of the process. */
public class ObjectStoreManager implements org.mule.runtime.api.store.ObjectStoreManager {

  private static final Map<String, InMemory> STORES = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ObjectStore<? extends Serializable>> T getObjectStore(String name) {
    InMemory store = STORES.get(name);
    if (store == null) {
      throw new IllegalArgumentException("No object store named " + name);
    }
    return (T) store;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ObjectStore<? extends Serializable>> T createObjectStore(String name, ObjectStoreSettings settings) {
    // Here and in getOrCreateObjectStore the settings are ignored (no entry expiry, size limit or
    // persistence), though Mule's stores honour them.
    if (STORES.putIfAbsent(name, new InMemory()) != null) {
      throw new IllegalArgumentException("Object store " + name + " already exists");
    }
    return (T) STORES.get(name);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name, ObjectStoreSettings settings) {
    return (T) STORES.computeIfAbsent(name, n -> new InMemory());
  }

  @Override
  public void disposeStore(String name) {
    STORES.remove(name);
  }

  /** One in-memory store. */
  static class InMemory implements ObjectStore<Serializable> {

    private final Map<String, Serializable> map = new ConcurrentHashMap<>();

    public boolean contains(String key) {
      return map.containsKey(key);
    }

    public void store(String key, Serializable value) throws ObjectStoreException {
      if (map.putIfAbsent(key, value) != null) {
        // Mule throws the more specific ObjectAlreadyExistsException here; this stub throws the
        // base ObjectStoreException.
        throw new ObjectStoreException("Key already present: " + key);
      }
    }

    public Serializable retrieve(String key) throws ObjectStoreException {
      Serializable value = map.get(key);
      if (value == null) {
        // Mule throws ObjectDoesNotExistException for a missing key; this stub throws the base
        // class.
        throw new ObjectStoreException("No value for key: " + key);
      }
      return value;
    }

    public Serializable remove(String key) throws ObjectStoreException {
      Serializable value = map.remove(key);
      if (value == null) {
        throw new ObjectStoreException("No value for key: " + key);
      }
      return value;
    }

    public boolean isPersistent() {
      return false;
    }

    public void clear() {
      map.clear();
    }

    public void open() {}

    public void close() {}

    public List<String> allKeys() {
      return new ArrayList<>(map.keySet());
    }

    public Map<String, Serializable> retrieveAll() {
      return Map.copyOf(map);
    }
  }
}
