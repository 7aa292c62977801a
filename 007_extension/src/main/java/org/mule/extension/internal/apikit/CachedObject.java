/*
 * Lazily creates a value once and caches it until invalidated; reads go through a volatile field,
 * and only creation and invalidation take the lock.
 */
package org.mule.extension.internal.apikit;

import java.util.function.Supplier;

public class CachedObject<T> {

  private final Supplier<T> supplier;

  private volatile T instance;

  public CachedObject(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  public T get() {
    T instance = this.instance;
    if (instance != null) {
      return instance;
    }

    return createAndCacheInstance();
  }

  private synchronized T createAndCacheInstance() {
    // Rechecked under the lock so that two threads which both missed the cache build only one
    // instance.
    if (instance != null) {
      return instance;
    }

    instance = supplier.get();
    if (instance == null) {
      throw new RuntimeException("Supplier for CachedObject returned null");
    }

    return instance;
  }

  public synchronized void invalidate() {
    instance = null;
  }
}
