/*
 * Provides DataSense metadata for data fetching sources, keyed by an object type name and a field
 * name. The output type is always the null type. The attributes are an object with alias, source,
 * arguments and selectedFields. Its arguments shape comes from the field's declared GraphQL
 * arguments, found in the config's type definition registry. Each argument type reference is
 * converted recursively: lists become arrays, non-null wrappers are dropped, and named types are
 * resolved through the config's metadata. A missing config, type, field or named type raises
 * MetadataResolvingException with INVALID_CONFIGURATION.
 */
package org.mule.extension.internal.datasense;

import static org.mule.runtime.api.metadata.resolving.FailureCode.INVALID_CONFIGURATION;

import graphql.language.InputValueDefinition;
import graphql.language.ListType;
import graphql.language.NonNullType;
import graphql.language.ObjectTypeDefinition;
import graphql.language.Type;
import graphql.language.TypeName;

import java.util.List;

import org.mule.extension.GraphQLConfig;
import org.mule.extension.internal.routing.DataFetchingRoutingKey;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.AttributesTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

public class DataFetcherMetadataResolver implements OutputTypeResolver<DataFetchingRoutingKey>,
                                              AttributesTypeResolver<DataFetchingRoutingKey> {

  @Override
  public String getCategoryName() {
    return "GRAPH-QL";
  }

  @Override
  public String getResolverName() {
    return "OutputObjectResolver";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, DataFetchingRoutingKey routingKey) {
    // The output is declared as the null type whatever the key is.
    return metadataContext.getTypeBuilder().nullType().build();
  }

  @Override
  public MetadataType getAttributesType(MetadataContext context, DataFetchingRoutingKey key) throws MetadataResolvingException {
    // Nothing can be resolved without the GraphQL config, so its absence fails at once.
    final GraphQLConfig config = (GraphQLConfig) context.getConfig().orElseThrow(() -> new MetadataResolvingException("Invalid Configuration.", INVALID_CONFIGURATION));

    // The type must exist and be an object type definition. A type of any other kind gets the same
    // "Couldn't find object type" error. The field is then matched by exact name, and its argument
    // definitions are kept.
    List<InputValueDefinition> parameters = config.getTypeDefinitionRegistry().getType(key.getObjectTypeName())
      .filter(typeDefinition -> typeDefinition instanceof ObjectTypeDefinition)
      .map(ObjectTypeDefinition.class::cast)
      .orElseThrow(() -> new MetadataResolvingException("Couldn't find object type '" + key.getObjectTypeName() + "'.", INVALID_CONFIGURATION))
      .getFieldDefinitions()
      .stream()
      .filter(f -> f.getName().equals(key.getFieldName()))
      .findAny()
      .orElseThrow(() -> new MetadataResolvingException("Couldn't find field '" + key.getFieldName() + "' on type '" + key.getObjectTypeName() + "'.", INVALID_CONFIGURATION))
      .getInputValueDefinitions();
    // Each id and label embeds the key's string form, so the types built for different keys get
    // different names.
    String argumentsObjectName = "Arguments<" + key + ">";
    String sourceObjectName = "Source<" + key + ">";
    String selectedFieldsObjectName = "SelectedFields<" + key + ">";
    String attributesObjectName = "Attributes<" + key + ">";

    ObjectTypeBuilder argumentsBuilder = context.getTypeBuilder().objectType().id(argumentsObjectName).label(argumentsObjectName);
    for (InputValueDefinition param : parameters) {
      Type<?> paramGraphQLType = param.getType();
      MetadataType paramType = graphQLTypeReferenceToMetadataType(paramGraphQLType, context.getTypeBuilder(), config);
      argumentsBuilder.addField()
        .key(param.getName())
        .value(paramType)
        .required(paramGraphQLType instanceof NonNullType);
    }

    // The source object is declared with no fields.
    ObjectTypeBuilder sourceBuilder = context.getTypeBuilder().objectType().id(sourceObjectName).label(sourceObjectName);

    ObjectTypeBuilder selectedFieldsBuilder = context.getTypeBuilder().objectType().id(selectedFieldsObjectName).label(selectedFieldsObjectName);
    // selectedFields is declared as a single object with a name, an alias and arguments, where
    // arguments may be any type.
    selectedFieldsBuilder.addField().key("name").required().value().stringType();
    selectedFieldsBuilder.addField().key("alias").required().value().stringType();
    selectedFieldsBuilder.addField().key("arguments").required().value().anyType();

    ObjectTypeBuilder attributesBuilder = context.getTypeBuilder().objectType().id(attributesObjectName).label(attributesObjectName);
    // alias is the only attribute that is not marked required.
    attributesBuilder.addField().key("alias").value().stringType();
    attributesBuilder.addField().key("source").value(sourceBuilder).required();
    attributesBuilder.addField().key("arguments").value(argumentsBuilder).required();
    attributesBuilder.addField().key("selectedFields").value(selectedFieldsBuilder).required();
    return attributesBuilder.build();
  }

  /**
   * Works recursively from the outside in. For example, [[String!]]! drops the outer NonNull, then
   * builds an array of an array, and for the String! inside it drops NonNull again and uses the
   * config's metadata for String. An unknown name, or a Type subclass other than these three,
   * throws.
   */
  private static MetadataType graphQLTypeReferenceToMetadataType(Type<?> type, BaseTypeBuilder builder, GraphQLConfig config) throws MetadataResolvingException {
    if (type instanceof ListType) {
      Type<?> innerType = ((ListType) type).getType();
      return builder.arrayType().of(graphQLTypeReferenceToMetadataType(innerType, builder, config)).build();
    } else if (type instanceof NonNullType) {
      Type<?> innerType = ((NonNullType) type).getType();
      return graphQLTypeReferenceToMetadataType(innerType, builder, config);
    } else if (type instanceof graphql.language.TypeName) {
      String name = ((TypeName) type).getName();
      return config.getMetadataFor(name).orElseThrow(() -> new MetadataResolvingException("Couldn't find type '" + name +"'.", INVALID_CONFIGURATION));
    } else {
      throw new MetadataResolvingException("Unrecognized Type reference kind: " + type.getClass(), INVALID_CONFIGURATION);
    }
  }

}
