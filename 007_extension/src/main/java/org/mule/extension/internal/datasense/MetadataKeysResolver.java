/*
 * Lists the metadata keys offered for a GraphQL configuration, giving a choice of type and then
 * field. There is one key per object type in the config's type registry, and each has one child
 * key per field name. A missing config fails with INVALID_CONFIGURATION. The keys are gathered
 * into a Set, so their order is not kept.
 */
package org.mule.extension.internal.datasense;

import graphql.language.ObjectTypeDefinition;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.GraphQLConfig;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class MetadataKeysResolver implements TypeKeysResolver {

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException {
    final GraphQLConfig config = context.<GraphQLConfig>getConfig()
        .orElseThrow(() -> new MetadataResolvingException("Invalid Configuration",
                                                          FailureCode.INVALID_CONFIGURATION));
    return findMetadataKeys(config);
  }

  @Override
  public String getCategoryName() {
    return "GRAPH-QL";
  }

  private Set<MetadataKey> findMetadataKeys(GraphQLConfig config) {
    final TypeDefinitionRegistry registry = config.getTypeDefinitionRegistry();
    // Only object types yield keys; input objects, interfaces, unions, enums and scalars produce
    // none.
    return registry.getTypes(ObjectTypeDefinition.class).stream()
        .map(MetadataKeysResolver::buildObjectTypeDefinitionMetadataKey)
        .collect(Collectors.toSet());
  }

  private static MetadataKey buildObjectTypeDefinitionMetadataKey(ObjectTypeDefinition type) {
    MetadataKeyBuilder metadataKeyBuilder = MetadataKeyBuilder.newKey(type.getName());

    // Each field becomes a leaf child key named after the field; field arguments are not
    // represented.
    type.getFieldDefinitions().forEach(fieldDefinition -> metadataKeyBuilder
        .withChild(MetadataKeyBuilder.newKey(fieldDefinition.getName()).build()));

    return metadataKeyBuilder.build();
  }
}
