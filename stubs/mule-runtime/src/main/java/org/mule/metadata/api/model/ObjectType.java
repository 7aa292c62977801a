package org.mule.metadata.api.model;

import java.util.Collection;
import java.util.Optional;

/** Stand-in: an object with named fields. */
public interface ObjectType extends MetadataType {

  Collection<ObjectFieldType> getFields();

  default Optional<ObjectFieldType> getFieldByName(String name) {
    return getFields().stream().filter(f -> f.getKey().getName().getLocalPart().equals(name)).findFirst();
  }

  boolean isOpen();

  boolean isOrdered();

  Optional<MetadataType> getOpenRestriction();
}
