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

  /** The service error codes that map to this type; none by default. */
  default java.util.Set<String> getErrorCodes() {
    return java.util.Collections.emptySet();
  }
}
