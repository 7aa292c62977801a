/*
 * A value-returning action that may throw ObjectStoreException and runs under a lock.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

import org.mule.runtime.api.store.ObjectStoreException;

public interface StreamingObjectStoreFunction<T> {

  T get() throws ObjectStoreException;
}
