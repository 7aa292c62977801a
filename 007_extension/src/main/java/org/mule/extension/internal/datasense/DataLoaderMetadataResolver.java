/*
 * Serves the data loader source in four roles: key resolver, value provider, input type resolver
 * and output type resolver. Each role uses the object type names found in the config's type
 * definition registry. getKeys reads the config from the metadata context, while resolve uses the
 * injected field. Both list the same names from getTypeNames. Input metadata for a key is an array
 * of that type's metadata, and output metadata is always the any type.
 */
package org.mule.extension.internal.datasense;

import static org.mule.runtime.api.metadata.resolving.FailureCode.INVALID_CONFIGURATION;

import graphql.language.ObjectTypeDefinition;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.GraphQLConfig;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;

/**
 * Resolver that leverages the information in {@link GraphQLConfig} to extract available types
 * and translate them into {@link MetadataType}s
 */
public class DataLoaderMetadataResolver implements TypeKeysResolver, ValueProvider, OutputTypeResolver<String>, InputTypeResolver<String> {

  /**
   * Injected for resolve(), which gets no MetadataContext from which to read the config.
   */
  @Config
  private GraphQLConfig config;

  @Override
  public String getCategoryName() {
    return "GRAPH-QL";
  }

  @Override
  public String getResolverName() {
    return "DataLoaderResolver";
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException {
    final GraphQLConfig config = (GraphQLConfig) context.getConfig().orElseThrow(() -> new MetadataResolvingException("Invalid Configuration",INVALID_CONFIGURATION));
    // Each type name becomes the id of a key. Collecting into a set removes any duplicate keys.
    return getTypeNames(config.getTypeDefinitionRegistry())
      .map(MetadataKeyBuilder::newKey)
      .map(MetadataKeyBuilder::build)
      .collect(Collectors.toSet());
  }

  @Override
  public Set<Value> resolve() {
    return ValueBuilder.getValuesFor(getTypeNames(config.getTypeDefinitionRegistry()));
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext context, String key) throws MetadataResolvingException {
    // For a key such as User, the id and label become [User].
    final String metadataTypeName = "[" + key + "]";
    final GraphQLConfig config = (GraphQLConfig) context.getConfig().orElseThrow(() -> new MetadataResolvingException("No valid GraphQL config was found", INVALID_CONFIGURATION));
    MetadataType type = config.getMetadataFor(key).orElseThrow(() -> new MetadataResolvingException("Type " + key + " was not found.", INVALID_CONFIGURATION));
    // The named type's metadata is wrapped in an array, so the input is declared as a collection
    // of that type.
    return context.getTypeBuilder().arrayType().of(type).id(metadataTypeName).label(metadataTypeName).build();
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, String typeName) {
    // Any type is declared for every key. The List-or-Map rule is only enforced at run time by the
    // source's onSuccess.
    return context.getTypeBuilder().anyType().build();
  }

  private Stream<String> getTypeNames(TypeDefinitionRegistry registry) {
    // Only object type definitions are listed, so interfaces, unions, enums and input types never
    // appear as keys or values.
    return registry.getTypes(ObjectTypeDefinition.class)
      .stream().map(ObjectTypeDefinition::getName);
  }
}
