package org.mule.metadata.api.model;

import java.util.Optional;

import org.mule.metadata.api.annotation.TypeAnnotation;

/** Stand-in: a described data type. */
public interface MetadataType {

  MetadataFormat getMetadataFormat();

  <T extends TypeAnnotation> Optional<T> getAnnotation(Class<T> annotation);

  default Optional<String> getDescription() {
    return Optional.empty();
  }
}
