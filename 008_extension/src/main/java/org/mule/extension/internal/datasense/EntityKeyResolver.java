package org.mule.extension.internal.datasense;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.extension.api.constants.HttpMethod;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

public class EntityKeyResolver extends BaseKeyResolver {

  /**
   * One key per HttpMethod constant, built once when the class loads; adding a constant to
   * HttpMethod adds a key here.
   */
  private static final List<MetadataKeyBuilder> METADATA_KEY_BUILDERS_FOR_HTTP_METHODS = Arrays.stream(HttpMethod.values())
      .map(op -> MetadataKeyBuilder.newKey(op.name())).collect(Collectors.toList());

  @Override
  public String getResolverName() {
    return "EntityKeyResolver";
  }

  @Override
  public String getCategoryName() {
    return "Entity";
  }

  @Override
  protected List<MetadataKeyBuilder> getHttpMethodKeys() {
    return METADATA_KEY_BUILDERS_FOR_HTTP_METHODS;
  }

}
