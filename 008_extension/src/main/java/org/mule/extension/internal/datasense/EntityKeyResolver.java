package org.mule.extension.internal.datasense;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.extension.api.constants.HttpMethod;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

public class EntityKeyResolver extends BaseKeyResolver {

  @Override
  public String getResolverName() {
    return "EntityKeyResolver";
  }

  @Override
  public String getCategoryName() {
    return "Entity";
  }

  /**
   * One key per HttpMethod constant, built anew on each call; adding a constant to HttpMethod adds
   * a key here.
   */
  @Override
  protected List<MetadataKeyBuilder> getHttpMethodKeys() {
    return Arrays.stream(HttpMethod.values())
        .map(op -> MetadataKeyBuilder.newKey(op.name())).collect(Collectors.toList());
  }

}
