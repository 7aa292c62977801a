package org.mule.metadata.api.model;

/** Stand-in: an array of items of one type. */
public interface ArrayType extends MetadataType {

  MetadataType getType();
}
