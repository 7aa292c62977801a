/*
 * Runnable-like callback allowed to throw ObjectStoreException, passed to lockAndRun to execute
 * under the lock.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import org.mule.runtime.api.store.ObjectStoreException;

@FunctionalInterface
public interface StreamingObjectStoreProcedure {

  void execute() throws ObjectStoreException;

}
