package org.mule.extension.internal.datasense;

import org.mule.extension.internal.routing.ConfigurationRoutingKey;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

/**
 * Input Entity resolver. This is the default resolver that has to be used when defining the input type for an OData entity
 * payload.
 *
 */
public class InputEntityResolver extends BaseInputResolver {

  @Override
  public String getCategoryName() {
    return "Entity";
  }

  @Override
  public String getResolverName() {
    return "InputEntityResolver";
  }

  @Override
  protected MetadataType getMetadataType(MetadataContext metadataContext, ConfigurationRoutingKey configurationRoutingKey)
      throws MetadataResolvingException {
    // A single-entity payload uses the path's entity type directly, with no wrapper object.
    return getEntityMetadataType(metadataContext, configurationRoutingKey);
  }
}
