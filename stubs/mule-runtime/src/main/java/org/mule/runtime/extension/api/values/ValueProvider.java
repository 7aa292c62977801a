package org.mule.runtime.extension.api.values;

import java.util.Set;

import org.mule.runtime.api.value.Value;

/** Stand-in: offers the values a parameter may take. */
public interface ValueProvider {

  Set<Value> resolve() throws ValueResolvingException;

  default String getId() {
    return getClass().getName();
  }
}
