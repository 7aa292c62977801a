/*
 * Builds the input type for a DynamoDB key from the live schema of the chosen table.
 * getInputMetadata describes the table and keeps only the attribute definitions whose names appear
 * in its key schema. loadClassMetadata then turns each one into a nested object field keyed by the
 * lowercase attribute type. It shares its category with KeyMetadataResolver, which supplies the
 * table names used as keys.
 */
package org.mule.extension.dynamodb.internal.metadata;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.TableDescription;

import java.util.List;
import java.util.stream.Collectors;

import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * {@link InputTypeResolver} which retrieves the {@link TableDescription} of the Table and build metadata with
 * only these fields that correspond with a {@link KeySchemaElement}.
 */
public class KeyInputMetadataResolver implements InputTypeResolver<String> {

  @Override
  public MetadataType getInputMetadata(MetadataContext context, String tableName)
      throws ConnectionException, MetadataResolvingException {
    // Without a connection no schema can be read, so resolution fails with CONNECTION_FAILURE
    // instead of returning an empty type.
    DynamoDBConnection dynamoDBConnection = context
        .<DynamoDBConnection>getConnection()
        .orElseThrow(() -> new MetadataResolvingException("An error occurred while trying to validate the connection.",
                                                          FailureCode.CONNECTION_FAILURE));

    TableDescription tableDescription = dynamoDBConnection.describeTable(tableName).getTable();

    List<String> keySchemasAttributes = tableDescription.getKeySchema().stream()
        .map(KeySchemaElement::getAttributeName).collect(Collectors.toList());

    // For example, key schema [id] and definitions [id:S, created:N] leave only id:S.
    List<AttributeDefinition> attributeDefinitions = tableDescription.getAttributeDefinitions().stream()
        .filter(attributeDefinition -> keySchemasAttributes.contains(attributeDefinition.getAttributeName()))
        .collect(Collectors.toList());

    return loadClassMetadata(context, attributeDefinitions);

  }

  private MetadataType loadClassMetadata(MetadataContext context, List<AttributeDefinition> allFields) {
    ObjectTypeBuilder objectBuilder = context.getTypeBuilder().objectType();

    allFields.forEach(field -> {
      // Each key attribute becomes an object holding one field named after its type, so id:S
      // yields {id: {s: string}}.
      ObjectTypeBuilder objectTypeBuilderKey = objectBuilder.addField().key(field.getAttributeName()).value().objectType();
      BaseTypeBuilder baseTypeBuilder = objectTypeBuilderKey.addField().key(field.getAttributeType().toLowerCase()).value();
      // Only type B becomes binary; S, N and any other type become a string type.
      if ("b".equalsIgnoreCase(field.getAttributeType())) {
        baseTypeBuilder
            .binaryType();
      } else
        baseTypeBuilder
            .stringType();
    });

    return objectBuilder.build();
  }

  @Override
  public String getCategoryName() {
    return "KeyInput";
  }
}
