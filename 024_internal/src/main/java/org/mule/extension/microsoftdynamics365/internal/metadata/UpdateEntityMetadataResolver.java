/*
 * Supplies the input type of an entity update, keyed by entity. getInputMetadata delegates to the
 * inherited getInputMetadataForUpdate, and keys come from the inherited getKeys because this class
 * does not override it.
 */
package org.mule.extension.microsoftdynamics365.internal.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class UpdateEntityMetadataResolver extends AbstractEntityMetadataResolver
    implements InputTypeResolver<String>, TypeKeysResolver {

  @Override
  public String getResolverName() {
    return UpdateEntityMetadataResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    // Builds the update input shape, keyed by the entity metadata key.
    return getInputMetadataForUpdate(metadataContext, metadataKey);
  }

  @Override
  public String getCategoryName() {
    // This category name ends in "Category", unlike the other resolvers, which use their class
    // name.
    return "UpdateEntityMetadataCategory";
  }
}
