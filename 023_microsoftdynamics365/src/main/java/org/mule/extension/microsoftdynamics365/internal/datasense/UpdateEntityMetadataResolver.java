/*
 * Supplies the input type for updating an entity, keyed by entity type. Both keys and the input
 * shape come from base-class methods over the connection; this class only wires them to Mule's
 * resolver interfaces.
 */
package org.mule.extension.microsoftdynamics365.internal.datasense;

import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class UpdateEntityMetadataResolver extends AbstractEntityMetadataResolver
    implements InputTypeResolver<String>, TypeKeysResolver {

  public String getResolverName() {
    return UpdateEntityMetadataResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    return getInputMetadataForUpdate(metadataContext, metadataKey);
  }

  public Set<MetadataKey> getKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {
    return getEntityTypes(metadataContext);
  }

  public String getCategoryName() {
    // Unlike the other resolvers here, the category name ends in Category rather than matching the
    // class name; any resolver paired with this one must use this exact string.
    return "UpdateEntityMetadataCategory";
  }
}
