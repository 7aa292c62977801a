package org.mule.extension.microsoftdynamics365.internal.metadata;

import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

/**
 * Output type for a single retrieved record, built from the entity named by the key.
 */
public class RetrieveEntityMetadataResolver extends AbstractEntityMetadataResolver
    implements OutputTypeResolver<String>, TypeKeysResolver {

  @Override
  public String getResolverName() {
    return RetrieveEntityMetadataResolver.class.getName();
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    // The key serves as both the type and the name argument. Attributes are filtered by
    // IS_VALID_FOR_READ, so fields that can be read but not set on create are kept.
    return getEntityAttributes(metadataKey, metadataKey, metadataContext, EntityProperty.IS_VALID_FOR_READ);
  }

  @Override
  public String getCategoryName() {
    return "RetrieveEntityMetadataResolver";
  }
}
