/*
 * Supplies the input metadata for a data-fetching route. The routing key names an object type and
 * one of its fields. The type is looked up in the config's type registry and the field is matched
 * by name. The field's declared type is printed in SDL form with
 * GraphQLTypeTranslator.stringForType, and that string is the key used to fetch metadata from the
 * config. A null key fails with INVALID_METADATA_KEY, while a missing config, type, field or
 * metadata fails with INVALID_CONFIGURATION.
 */
package org.mule.extension.internal.datasense;

import graphql.language.FieldDefinition;
import graphql.language.ObjectTypeDefinition;
import graphql.language.Type;

import org.mule.extension.GraphQLConfig;
import org.mule.extension.internal.routing.DataFetchingRoutingKey;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

public class InboundContentTypeResolver implements InputTypeResolver<DataFetchingRoutingKey> {

  public String getCategoryName() {
    return "GRAPH-QL";
  }

  public String getResolverName() {
    return "InputObjectResolver";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, DataFetchingRoutingKey routingKey)
      throws MetadataResolvingException {
    // Checked first, so that a null key is reported as a key error rather than as a
    // NullPointerException further down.
    validateProvidedKey(routingKey);
    GraphQLConfig config =
        metadataContext.<GraphQLConfig>getConfig()
            .orElseThrow(() -> new MetadataResolvingException("Invalid Configuration.",
                                                              FailureCode.INVALID_CONFIGURATION));

    // A name that exists but is not an object type, such as an input object or an enum, is treated
    // like a missing one.
    final ObjectTypeDefinition parentType = config.getTypeDefinitionRegistry()
        .getType(routingKey.getObjectTypeName())
        .filter(typeDefinition -> typeDefinition instanceof ObjectTypeDefinition)
        .map(typeDefinition -> (ObjectTypeDefinition) typeDefinition)
        .orElseThrow(() -> new MetadataResolvingException("Invalid Configuration.",
                                                          FailureCode.INVALID_CONFIGURATION));
    // Only the first field with a matching name is used.
    final Type fieldType = parentType.getFieldDefinitions().stream()
        .filter(field -> field.getName().equals(routingKey.getFieldName()))
        .findFirst().map(FieldDefinition::getType)
        .orElseThrow(() -> new MetadataResolvingException("Invalid Configuration.",
                                                          FailureCode.INVALID_CONFIGURATION));

    // The key keeps its list brackets and '!' markers, so a field of type [Book!]! is looked up as
    // "[Book!]!", not as Book.
    return config.getMetadataFor(GraphQLTypeTranslator.stringForType(fieldType))
        .orElseThrow(() -> new MetadataResolvingException("Invalid Configuration.",
                                                          FailureCode.INVALID_CONFIGURATION));
  }

  private void validateProvidedKey(DataFetchingRoutingKey routingKey) throws MetadataResolvingException {
    if (routingKey == null) {
      throw new MetadataResolvingException("Invalid Key provided.", FailureCode.INVALID_METADATA_KEY);
    }
  }
}
