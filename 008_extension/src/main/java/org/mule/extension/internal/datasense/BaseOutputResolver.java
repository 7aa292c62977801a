/*
 * Resolves output metadata for a route key. After validating the key, GET and DELETE routes get
 * the nothing type, and every other method gets the entity type of the entity set the key's path
 * reaches. Attributes are the nothing type for every key.
 */
package org.mule.extension.internal.datasense;

import org.mule.extension.api.constants.HttpMethod;
import org.mule.extension.internal.routing.ConfigurationRoutingKey;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.AttributesTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * Base entity resolver for output payloads. This should be extended by the output entity resolver and the
 * output entity collection resolver at a Run-time configuration aware level.
 *
 */
public abstract class BaseOutputResolver extends EntityResolver implements OutputTypeResolver<ConfigurationRoutingKey>,
    AttributesTypeResolver<ConfigurationRoutingKey> {

  /**
   * No validation here: the attributes type is the nothing type whatever key is passed, even null.
   */
  @Override
  public MetadataType getAttributesType(MetadataContext metadataContext,
                                        ConfigurationRoutingKey configurationRoutingKey) {
    return metadataContext.getTypeBuilder().nothingType().build();
  }

  /**
   * Validation runs first, so a null key, a missing method or a bad path fails before the method
   * is read.
   */
  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, ConfigurationRoutingKey configurationRoutingKey)
      throws MetadataResolvingException {
    validateProvidedKey(configurationRoutingKey);

    HttpMethod httpMethod = configurationRoutingKey.getMethod();
    // GET and DELETE return before any config or Edm lookup. A POST key with path /Customers
    // instead resolves to the Customers entity type.
    if (HttpMethod.GET.equals(httpMethod) || HttpMethod.DELETE.equals(httpMethod)) {
      return metadataContext.getTypeBuilder().nothingType().build();
    }

    return getEntityMetadataType(metadataContext, configurationRoutingKey);
  }

  /**
   * Subclasses name themselves and their category, as the runtime's named type resolvers require.
   */
  public abstract String getResolverName();

  public abstract String getCategoryName();

}
