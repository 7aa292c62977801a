/*
 * Describes the single record returned when retrieving one entity, keyed by entity type. Keys and
 * the output type both come from base-class lookups over the connection, and the output is one
 * object rather than a list.
 */
package org.mule.extension.microsoftdynamics365.internal.datasense;

import java.util.Set;

import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class RetrieveEntityMetadataResolver extends AbstractEntityMetadataResolver
    implements OutputTypeResolver<String>, TypeKeysResolver {

  public String getResolverName() {
    return RetrieveEntityMetadataResolver.class.getName();
  }

  /**
   * The key is passed both as the entity type and as the name. Attributes are filtered by
   * IS_VALID_FOR_READ.
   */
  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    return getEntityAttributes(metadataKey, metadataKey,
                               metadataContext, EntityProperty.IS_VALID_FOR_READ);
  }

  public Set<MetadataKey> getKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {
    // Keys are entity type names, unlike the query resolver which keys by entity set name, so
    // getOutputType receives a type name.
    return getEntityTypes(metadataContext);
  }

  public String getCategoryName() {
    return "RetrieveEntityMetadataResolver";
  }
}
