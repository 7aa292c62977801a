/*
 * A no-result action that may throw ObjectStoreException and runs under a lock.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import org.mule.runtime.api.store.ObjectStoreException;

public interface StreamingObjectStoreProcedure {

  void execute() throws ObjectStoreException;
}
