package org.mule.runtime.api.value;

import java.util.Optional;
import java.util.Set;

/** Stand-in: one value a value provider offers. */
public interface Value {

  String getId();

  String getDisplayName();

  Set<Value> getChilds();

  Optional<String> getPartName();
}
