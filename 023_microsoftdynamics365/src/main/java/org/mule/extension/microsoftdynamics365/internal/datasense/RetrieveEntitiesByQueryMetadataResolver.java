/*
 * Supplies design-time types for querying entities, keyed by entity set name. Both the query
 * entity type and the output type first translate the entity set name to the entity's logical name
 * through a request on the connection's client, then ask the base class for a list of that
 * entity's attributes. They differ only in the attribute filter, SELECT for the query side and
 * READ for the results. Entity keys and type keys come from the same base-class lookup, so the two
 * lists match.
 */
package org.mule.extension.microsoftdynamics365.internal.datasense;

import java.util.Set;

import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.operation.util.OperationUtil;
import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.QueryEntityResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class RetrieveEntitiesByQueryMetadataResolver extends AbstractEntityMetadataResolver
    implements TypeKeysResolver, QueryEntityResolver, OutputTypeResolver<String> {

  public String getResolverName() {
    return RetrieveEntitiesByQueryMetadataResolver.class.getName();
  }

  public Set<MetadataKey> getEntityKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {
    // Same source as getKeys, so query entities and output keys line up.
    return getEntitiesSetName(metadataContext);
  }

  public MetadataType getEntityMetadata(MetadataContext metadataContext, String entityKey)
      throws MetadataResolvingException, ConnectionException {
    Dynamics365Connection connection = extractConnection(metadataContext);
    String logicalName = OperationUtil.getLogicalNameByEntitySetName(entityKey,
                                                                     connection.getAuthenticationContext().getApiEndpoint(),
                                                                     connection.getSimpleClient());
    // Passes IS_VALID_FOR_SELECT as the filter, unlike getOutputType which passes
    // IS_VALID_FOR_READ for the same logical name.
    return getListEntityAttributes(logicalName,
                                   metadataContext,
                                   EntityProperty.IS_VALID_FOR_SELECT);
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    Dynamics365Connection connection = extractConnection(metadataContext);
    String logicalName = OperationUtil.getLogicalNameByEntitySetName(metadataKey,
                                                                     connection.getAuthenticationContext().getApiEndpoint(),
                                                                     connection.getSimpleClient());

    return getListEntityAttributes(logicalName,
                                   metadataContext,
                                   EntityProperty.IS_VALID_FOR_READ);
  }

  public Set<MetadataKey> getKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {
    return getEntitiesSetName(metadataContext);
  }

  public String getCategoryName() {
    // Literal string, equal to the simple class name; resolvers paired with this one must use the
    // same category.
    return "RetrieveEntitiesByQueryMetadataResolver";
  }
}
