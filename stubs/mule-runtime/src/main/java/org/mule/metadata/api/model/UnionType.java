package org.mule.metadata.api.model;

import java.util.List;

/** Stand-in: one of several types. */
public interface UnionType extends MetadataType {

  List<MetadataType> getTypes();
}
