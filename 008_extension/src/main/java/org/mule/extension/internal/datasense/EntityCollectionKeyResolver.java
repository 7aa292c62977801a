/*
 * Supplies only a GET method key to the shared key-building logic, so entity-collection metadata
 * lists every entity set and navigation path under GET alone, in the EntityCollection category.
 */
package org.mule.extension.internal.datasense;

import java.util.Arrays;
import java.util.List;

import org.mule.extension.api.constants.HttpMethod;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

public class EntityCollectionKeyResolver extends BaseKeyResolver {

  @Override
  protected List<MetadataKeyBuilder> getHttpMethodKeys() {
    return Arrays.asList(MetadataKeyBuilder.newKey(HttpMethod.GET.name()));
  }

  @Override
  public String getResolverName() {
    return "EntityCollectionKeyResolver";
  }

  @Override
  public String getCategoryName() {
    return "EntityCollection";
  }
}
