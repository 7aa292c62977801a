/*
 * Declares the table lifecycle operations: create, delete, describe, list and update. create takes
 * connector-level key schema, index and stream inputs, while update takes SDK types directly, so
 * its callers must build those objects themselves.
 */
package org.mule.extension.dynamodb.internal.service;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.DeleteTableResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexUpdate;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.StreamSpecification;
import com.amazonaws.services.dynamodbv2.model.UpdateTableResult;

import java.util.Collection;
import java.util.List;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.dynamodb.api.model.GlobalSecondaryIndex;
import org.mule.extension.dynamodb.api.model.KeySchemaElement;
import org.mule.extension.dynamodb.api.model.LocalSecondaryIndex;
import org.mule.extension.dynamodb.api.model.StreamViewType;

public interface TableService extends ConnectorService {

    /**
     * Capacity units are boxed Longs. Stream settings come as a view type plus an enabled flag,
     * which are combined into one SDK stream specification.
     */
    CreateTableResult create(String tableName, List<AttributeDefinition> attributeDefinitions,
            Collection<KeySchemaElement> keySchema, Long readCapacityUnits, Long writeCapacityUnits,
            Collection<GlobalSecondaryIndex> globalSecondaryIndexes, Collection<LocalSecondaryIndex> localSecondaryIndexes,
            StreamViewType streamViewType, boolean streamEnabled);

    DeleteTableResult delete(String tableName);

    DescribeTableResult describe(String tableName);

    /**
     * Both paging inputs are optional; leaving both null lists tables from the start with no limit
     * set.
     */
    ListTablesResult list(String exclusiveStartTableName, Integer limit);

    /**
     * Every argument after the table name is an SDK object and is forwarded as is.
     */
    UpdateTableResult update(String tableName, List<AttributeDefinition> sourceAttributeDefinitions,
            ProvisionedThroughput provisionedThroughput, List<GlobalSecondaryIndexUpdate> secondaryIndexUpdates,
            StreamSpecification streamSpecification);

}
