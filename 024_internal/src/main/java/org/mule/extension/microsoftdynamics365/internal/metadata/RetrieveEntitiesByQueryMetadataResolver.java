/*
 * Supplies metadata for a query-based retrieve. Keys are entity set names, the query entity
 * metadata lists attributes valid for select, and the output lists attributes valid for read.
 * getEntityKeys reuses getKeys. Both metadata methods go through getMetadata, which maps the
 * entity set name to a logical name and builds a list type from that entity's attributes.
 */
package org.mule.extension.microsoftdynamics365.internal.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.utils.EntityProperty;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.QueryEntityResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class RetrieveEntitiesByQueryMetadataResolver extends AbstractEntityMetadataResolver
    implements TypeKeysResolver, QueryEntityResolver, OutputTypeResolver<String> {

  @Override
  public String getResolverName() {
    return RetrieveEntitiesByQueryMetadataResolver.class.getName();
  }

  /**
   * Query entities and type keys are the same set of entity set names.
   */
  @Override
  public Set<MetadataKey> getEntityKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    return getKeys(metadataContext);
  }

  @Override
  public MetadataType getEntityMetadata(MetadataContext metadataContext, String key)
      throws MetadataResolvingException, ConnectionException {
    // Query building sees only the attributes valid for select, which may differ from those
    // returned on read.
    return getMetadata(metadataContext, key, EntityProperty.IS_VALID_FOR_SELECT);
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String key)
      throws MetadataResolvingException, ConnectionException {
    // The output is filtered by read validity rather than select validity, so the output can list
    // fields the query side does not offer.
    return getMetadata(metadataContext, key, EntityProperty.IS_VALID_FOR_READ);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    // A missing connection fails with CONNECTION_FAILURE.
    Dynamics365Connection connection = metadataContext.<Dynamics365Connection>getConnection().orElseThrow(
                                                                                   () -> new MetadataResolvingException("No connection available.",
                                                                                                                        FailureCode.CONNECTION_FAILURE));

    // The "value" entry holds one map per entity definition.
    List<Map<String, String>> entityDefinitions = (List<Map<String, String>>) connection.getEntitySetNames().get("value");

    // A missing "value" gives an empty key set.
    return Optional.ofNullable(entityDefinitions)
        .orElseGet(ArrayList::new).stream()
        .flatMap(value -> value.entrySet().stream())
        .filter(entry -> entry.getKey().equals("EntitySetName"))
        .map(entry -> MetadataKeyBuilder.newKey(String.class.cast(entry.getValue()))
            .withDisplayName(String.class.cast(entry.getValue())).build())
        .collect(Collectors.toSet());
  }

  @Override
  public String getCategoryName() {
    return "RetrieveEntitiesByQueryMetadataResolver";
  }

  private MetadataType getMetadata(MetadataContext metadataContext, String key, EntityProperty isValidForOperation)
      throws MetadataResolvingException, ConnectionException {

    Dynamics365Connection connection = metadataContext.<Dynamics365Connection>getConnection().orElseThrow(
                                                                                   () -> new MetadataResolvingException("No connection available.",
                                                                                                                        FailureCode.CONNECTION_FAILURE));

    // The key is an entity set name, converted to a logical name before the attribute lookup. A
    // list type is returned because the query may return many records.
    return getListEntityAttributes(connection.getLogicalNameByEntitySetName(key), metadataContext, isValidForOperation);
  }
}
