package org.mule.runtime.api.metadata.resolving;

/** Stand-in: a metadata resolver with a category and a name. */
public interface NamedTypeResolver {

  String getCategoryName();

  default String getResolverName() {
    return getClass().getSimpleName();
  }
}
