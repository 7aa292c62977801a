package org.mule.extension.salesforce.internal.service.streaming.persistence;

import org.mule.runtime.api.store.ObjectStoreException;

/**
 * Interface for methods that lock and execute code
 *
 */
public interface SynchronousExecutor {

  void lockAndRun(StreamingObjectStoreProcedure code) throws ObjectStoreException;

  <T> T lockAndGet(StreamingObjectStoreFunction<T> func) throws ObjectStoreException;

}
