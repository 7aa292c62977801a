package org.mule.metadata.api.annotation;

/** Stand-in: an annotation attached to a metadata type. */
public interface TypeAnnotation {

  default String getName() {
    return getClass().getSimpleName();
  }
}
