package org.mule.extension.api.dataloading;

import java.util.Map;
import java.util.Set;

/**
 * Attributes of a batch load: the keys asked for in one batch (also the payload) and the context the request was
 * routed with.
 */
public class DataLoaderAttributes {

  private final Set<Object> keys;
  private final Map<String, Object> context;

  public DataLoaderAttributes(Set<Object> keys, Map<String, Object> context) {
    this.keys = keys;
    this.context = context;
  }

  public Set<Object> getKeys() {
    return keys;
  }

  public Map<String, Object> getContext() {
    return context;
  }
}
