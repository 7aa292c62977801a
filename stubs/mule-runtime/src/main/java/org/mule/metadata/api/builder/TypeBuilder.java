package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataType;

/** Stand-in: builds a metadata type. */
public interface TypeBuilder<T extends MetadataType> {

  T build();
}
