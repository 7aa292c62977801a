/*
 * Supplies the table choices for operations. Each table name returned by one listTables call on
 * the current connection becomes a metadata key, which KeyInputMetadataResolver then receives as
 * the table name.
 */
package org.mule.extension.dynamodb.internal.metadata;

import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

/**
 * Implementation of {@link TypeKeysResolver} which retrieves every table stored in DynamoDB
 * to build metadata keys from the table names.
 */
public class KeyMetadataResolver implements TypeKeysResolver {

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context)
      throws MetadataResolvingException, ConnectionException {
    DynamoDBConnection dynamoDBConnection = context
        .<DynamoDBConnection>getConnection()
        .orElseThrow(() -> new MetadataResolvingException("An error occurred while trying to validate the connection.",
            FailureCode.CONNECTION_FAILURE));

    // The name serves as both key id and display name, and collecting into a set gives an
    // unordered result.
    return dynamoDBConnection.listTables().getTableNames()
        .stream()
        .map(tableName -> MetadataKeyBuilder.newKey(tableName).withDisplayName(tableName).build()).collect(Collectors.toSet());
  }

  @Override
  public String getCategoryName() {
    // Matches KeyInputMetadataResolver's category, which the Mule SDK requires for a keys resolver
    // and the type resolver it feeds.
    return "KeyInput";
  }
}
