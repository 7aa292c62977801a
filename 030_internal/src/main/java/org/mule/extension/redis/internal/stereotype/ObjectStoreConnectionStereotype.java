package org.mule.extension.redis.internal.stereotype;

import org.mule.runtime.extension.api.stereotype.StereotypeDefinition;

/**
 * Marks the Redis providers as connections an object store can use.
 */
public class ObjectStoreConnectionStereotype implements StereotypeDefinition {

  @Override
  public String getName() {
    return "OBJECT_STORE_CONNECTION";
  }
}
