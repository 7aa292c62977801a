/*
 * Runs each store callback while holding the single Lock given to the constructor, so all callers
 * sharing that Lock run one at a time.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.store.ObjectStoreException;

public class SynchronousExecutorImpl implements SynchronousExecutor {

  private final Lock lock;

  public SynchronousExecutorImpl(Lock lock) {
    this.lock = lock;
  }

  @Override
  public void lockAndRun(StreamingObjectStoreProcedure code) throws ObjectStoreException {
    try {
      lock.lock();
      code.execute();
    } finally {
      // Released in finally so an exception from the callback does not leave the lock held.
      lock.unlock();
    }
  }

  @Override
  public <T> T lockAndGet(StreamingObjectStoreFunction<T> func) throws ObjectStoreException {
    try {
      lock.lock();
      return func.get();
    } finally {
      lock.unlock();
    }
  }
}
