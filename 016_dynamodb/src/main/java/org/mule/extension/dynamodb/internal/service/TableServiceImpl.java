/*
 * Carries out table operations over the shared connection. create converts each connector-level
 * input (key schema, capacity, secondary indexes, stream settings) into SDK form through
 * DynamoDBModelFactory and sends one CreateTableRequest. update, by contrast, forwards its SDK
 * objects unchanged. delete and describe pass only the table name, and list chooses between the
 * no-argument call and the request-based call.
 */
package org.mule.extension.dynamodb.internal.service;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.DeleteTableResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexUpdate;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.StreamSpecification;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateTableResult;

import java.util.Collection;
import java.util.List;

import org.mule.extension.dynamodb.api.model.GlobalSecondaryIndex;
import org.mule.extension.dynamodb.api.model.KeySchemaElement;
import org.mule.extension.dynamodb.api.model.LocalSecondaryIndex;
import org.mule.extension.dynamodb.api.model.StreamViewType;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;

public class TableServiceImpl extends DynamoDBServiceImpl implements TableService {

    public TableServiceImpl(DynamoDBConfiguration config, DynamoDBConnection connection) {
        super(config, connection);
    }

    @Override
    public CreateTableResult create(String tableName, List<AttributeDefinition> attributeDefinitions,
            Collection<KeySchemaElement> keySchema, Long readCapacityUnits, Long writeCapacityUnits,
            Collection<GlobalSecondaryIndex> globalSecondaryIndexes, Collection<LocalSecondaryIndex> localSecondaryIndexes,
            StreamViewType streamViewType, boolean streamEnabled) {

        // The request is built in one chain, so if any conversion throws, the call stops before
        // anything is sent. Attribute definitions are already SDK objects and go in unchanged.
        return getConnection().createTable(new CreateTableRequest().withTableName(tableName)
                .withAttributeDefinitions(attributeDefinitions)
                .withKeySchema(DynamoDBModelFactory.unwrapKeySchemaElementList(keySchema))
                .withProvisionedThroughput(DynamoDBModelFactory.getProvisionedThroughput(readCapacityUnits,
                        writeCapacityUnits))
                .withGlobalSecondaryIndexes(DynamoDBModelFactory.unwrapGlobalSecondaryIndexList(globalSecondaryIndexes))
                .withLocalSecondaryIndexes(DynamoDBModelFactory.unwrapLocalSecondaryIndexList(localSecondaryIndexes))
                .withStreamSpecification(DynamoDBModelFactory.unwrapgetStreamSpecication(streamViewType, streamEnabled)));
    }

    @Override
    public DeleteTableResult delete(String tableName) {
        // Delete and describe need only the table name and use the connection's name-only
        // overloads.
        return getConnection().deleteTable(tableName);
    }

    @Override
    public DescribeTableResult describe(String tableName) {
        return getConnection().describeTable(tableName);
    }

    @Override
    public ListTablesResult list(String exclusiveStartTableName, Integer limit) {
        ListTablesRequest listTablesRequest = new ListTablesRequest();

        // When neither paging input is given, the parameterless listTables call is used.
        if (exclusiveStartTableName == null && limit == null) {
            return getConnection().listTables();
        } else {
            // If only one input is given, the other is set as null, which leaves that request
            // field unset; for example, limit 10 with no start name lists the first ten tables.
            listTablesRequest.setExclusiveStartTableName(exclusiveStartTableName);
            listTablesRequest.setLimit(limit);
            return getConnection().listTables(listTablesRequest);
        }
    }

    @Override
    public UpdateTableResult update(String tableName, List<AttributeDefinition> sourceAttributeDefinitions,
            ProvisionedThroughput provisionedThroughput, List<GlobalSecondaryIndexUpdate> secondaryIndexUpdates,
            StreamSpecification streamSpecification) {
        // All arguments are passed unchanged, and a null leaves its request field unset.
        return getConnection().updateTable(new UpdateTableRequest().withTableName(tableName)
                .withAttributeDefinitions(sourceAttributeDefinitions)
                .withProvisionedThroughput(provisionedThroughput)
                .withGlobalSecondaryIndexUpdates(secondaryIndexUpdates)
                .withStreamSpecification(streamSpecification));
    }
}
