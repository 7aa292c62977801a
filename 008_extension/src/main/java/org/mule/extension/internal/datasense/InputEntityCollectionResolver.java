package org.mule.extension.internal.datasense;

import org.mule.extension.internal.routing.ConfigurationRoutingKey;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

/**
 * Input entity resolver. This is the default resolver that has to be used when defining the input type for an OData entity
 * collection payload.
 *
 */
public class InputEntityCollectionResolver extends BaseInputResolver {

  @Override
  public String getCategoryName() {
    return "EntityCollection";
  }

  @Override
  public String getResolverName() {
    return "InputEntityCollectionResolver";
  }

  @Override
  protected MetadataType getMetadataType(MetadataContext metadataContext, ConfigurationRoutingKey configurationRoutingKey)
      throws MetadataResolvingException {
    // The collection input is an object with a required "value" field holding the collection, the
    // OData JSON shape {"value": [...]}.
    ObjectTypeBuilder objectTypeBuilder = metadataContext.getTypeBuilder().objectType();
    objectTypeBuilder.addField().key("value").required(true)
        .value(getEntityCollectionMetadataType(metadataContext, configurationRoutingKey)).build();

    return objectTypeBuilder.build();
  }
}
