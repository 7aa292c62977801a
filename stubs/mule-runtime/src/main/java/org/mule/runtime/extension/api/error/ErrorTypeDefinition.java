package org.mule.runtime.extension.api.error;

import java.util.Optional;

/** Stand-in: an error type of an extension, usually an enum constant. */
public interface ErrorTypeDefinition<E extends Enum<E>> {

  default String getType() {
    return toString();
  }

  default Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.empty();
  }
}
