package org.mule.metadata.api.model;

import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;

/** Stand-in: a described data type. */
public interface MetadataType {

  MetadataFormat getMetadataFormat();

  <T extends TypeAnnotation> Optional<T> getAnnotation(Class<T> annotation);

  Set<TypeAnnotation> getAnnotations();

  /**
   * This is always empty in this stub, while the library reads the description from the type's
   * description annotation.
   */
  default Optional<String> getDescription() {
    return Optional.empty();
  }
}
