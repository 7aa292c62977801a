/*
 * Keys a Data Loader flow by the name of the object type it loads; DataLoaderRegistrySupplier
 * registers one loader under that name and GraphQLWiringFactory looks the loader up by the same
 * name.
 */
package org.mule.extension.internal.routing;

import java.util.Objects;
import java.util.Set;

import org.mule.extension.api.dataloading.DataLoaderAttributes;
import org.mule.extension.internal.apikit.RoutingKey;
import org.mule.runtime.api.metadata.TypedValue;

/**
 * Routes the batch loading of one object type to the flow of a Data Loader.
 */
public class DataLoadingRoutingKey implements RoutingKey<Set<Object>, DataLoaderAttributes, TypedValue<Object>> {

  private final String typeName;

  public DataLoadingRoutingKey(String typeName) {
    this.typeName = typeName;
  }

  public String getTypeName() {
    return typeName;
  }

  @Override
  public boolean equals(Object o) {
    // Only the type name counts, and two null names are equal.
    return o instanceof DataLoadingRoutingKey && Objects.equals(typeName, ((DataLoadingRoutingKey) o).typeName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(typeName);
  }

  @Override
  public String toString() {
    return typeName;
  }
}
