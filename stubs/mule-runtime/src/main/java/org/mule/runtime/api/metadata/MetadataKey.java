package org.mule.runtime.api.metadata;

import java.util.Optional;
import java.util.Set;

/** Stand-in: a key of dynamic metadata, possibly with child keys. */
public interface MetadataKey {

  String getId();

  String getDisplayName();

  Set<MetadataKey> getChilds();

  Optional<String> getPartName();
}
