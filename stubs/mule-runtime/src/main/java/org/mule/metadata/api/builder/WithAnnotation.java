package org.mule.metadata.api.builder;

import org.mule.metadata.api.annotation.TypeAnnotation;

/** Stand-in: a builder that takes type annotations. */
public interface WithAnnotation<T> {

  T with(TypeAnnotation annotation);
}
