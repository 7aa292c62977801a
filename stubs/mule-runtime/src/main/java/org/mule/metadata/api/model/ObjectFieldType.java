package org.mule.metadata.api.model;

/** Stand-in: a field of an object type. */
public interface ObjectFieldType extends MetadataType {

  ObjectKeyType getKey();

  MetadataType getValue();

  boolean isRequired();
}
