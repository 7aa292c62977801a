package org.mule.extension.dynamodb.internal.operation;

import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.github.dozermapper.core.Mapper;

import java.util.List;

import org.mule.extension.dynamodb.api.attributes.RequestIDAttribute;
import org.mule.extension.dynamodb.api.model.AttributeDefinition;
import org.mule.extension.dynamodb.api.model.GlobalSecondaryIndex;
import org.mule.extension.dynamodb.api.model.GlobalSecondaryIndexUpdate;
import org.mule.extension.dynamodb.api.model.KeySchemaElement;
import org.mule.extension.dynamodb.api.model.ListTablesResult;
import org.mule.extension.dynamodb.api.model.LocalSecondaryIndex;
import org.mule.extension.dynamodb.api.model.StreamViewType;
import org.mule.extension.dynamodb.api.model.TableDescription;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.extension.dynamodb.internal.error.provider.DynamoDBErrorTypeProvider;
import org.mule.extension.dynamodb.internal.metadata.provider.TableValueProvider;
import org.mule.extension.dynamodb.internal.operation.unwrapper.ListUnwrapper;
import org.mule.extension.dynamodb.internal.service.TableService;
import org.mule.extension.dynamodb.internal.service.TableServiceImpl;
import org.mule.extension.dynamodb.internal.util.DozerBeanMapperSingletonWrapper;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Declares the connector's error types for every operation in this class.
 */
@Throws(DynamoDBErrorTypeProvider.class)
public class TableOperations extends DynamoDBOperations<TableService> {

  /**
   * Shared Dozer mapper used to convert the connector's AttributeDefinition list into the AWS SDK
   * AttributeDefinition type before it reaches the service.
   */
  private Mapper mapper = DozerBeanMapperSingletonWrapper.getInstance();

  /**
   * The base class receives a factory for TableServiceImpl rather than a ready service instance.
   */
  public TableOperations() {
    super(TableServiceImpl::new);
  }

  /**
   * <p>
   * The CreateTable operation adds a new table to your account. In an AWS account, table names must be unique within each region.
   * That is, if you have two tables with same name in the same region, you get an error. This is true even if each table is in a
   * different state. Amazon DynamoDB accepts the CreateTable request and begins creating the table. When you ask it to create a
   * table, the status of the table is CREATING. After the table is created, DynamoDB changes the status of the table to ACTIVE,
   * and you can then use it.
   * </p>
   * <p>
   * The total process of creating the new table may not immediately finish. If you want to check if the table exists and is ready
   * for use, you can use DescribeTable . If the table doesn't exist, DynamoDB returns a ResourceNotFoundException. If it does
   * exist, you should get a response with a TableDescription and a TableStatus of ACTIVE.
   * </p>
   * <p>
   * Always check the DynamoDB console to ensure the table is marked as active
   * </p>
   * 
   * @param config the {@link DynamoDBConfiguration}
   * @param connection the {@link DynamoDBConnection}
   * @param tableName The name of the table to create. Allowed characters are a-z, A-Z, 0-9, _ (underscore), - (dash), and . (dot).
   *        Names can be between 3 and 255 characters long.
   * @param attributeDefinitions An array of attributes that describe the key schema for the table and indexes.
   * @param keySchemas Specifies the attributes that make up the primary key for a table or an index. The attributes in
   *        keyExpressions must also be defined in the AttributeDefinitions array. For more information, see Data Model in
   *        DynamoDB Developer Guide.<br>
   *        Each KeySchemaElement in the array is composed of:<br>
   *        <li>attributeName - The name of this key attribute.
   *        <li>keyType - The role that the key attribute will assume:<br>
   *        <li>HASH - partition key<br>
   *        <li>RANGE - sort key<br>
   *        The partition key of an item is also known as its hash attribute. The term "hash attribute" derives from DynamoDB's usage
   *        of an internal hash function to evenly distribute data items across partitions, based on their partition key values.<br>
   *        The sort key of an item is also known as its range attribute. The term "range attribute" derives from the way DynamoDB
   *        stores items with the same partition key physically close together, in sorted order by the sort key value.<br>
   *        For a simple primary key (partition key), you must provide exactly one element with a HASH key type.<br>
   *        For a composite primary key (partition key and sort key), you must provide exactly two elements, in this order: The first
   *        element must have a HASH key type, and the second element must have a RANGE key type.<br>
   *        The partition key can be a single attribute or a composite attribute that consists of a hash attribute and a ranged
   *        attribute, + with the restriction that the combined value for the hash and range attribute cannot be larger than 2048
   *        bytes.
   * @param readCapacityUnits The maximum number of strongly consistent reads consumed per second before DynamoDB returns a
   *        ThrottlingException. For more information, see Specifying Read and Write Requirements in the Amazon DynamoDB Developer
   *        Guide.
   * @param writeCapacityUnits The maximum number of writes consumed per second before DynamoDB returns a ThrottlingException.
   *        Write capacity units are a measure of the size of an item, rounded up to the nearest 1 KB, multiplied by the number of
   *        times per second you modify the item. For example, consider an item with a size of 700 bytes that you modify 5 times per
   *        second. In this case, each write operation consumes 1 write capacity unit; rounding 700 bytes up to 1 kilobyte. In one
   *        second, 5 write operations are performed, for a total of 5 write capacity units.<br>
   *        Conditional writes are strongly consistent writes and consume the same number of WCUs as regular writes.
   * @param globalSecondaryIndexes One or more global secondary indexes to be created on the table. Each global secondary index in
   *        the array includes the following:<br>
   *        <li>indexName - The name of the global secondary index. Must be unique only for this table.
   *        <li>keyExpressions - Specifies the key expressions for the index partition key and optional sort key.
   *        <li>projection - Specifies the attributes that are copied (projected) from the table into the index. These are in
   *        addition to the primary key attributes and index key attributes, which are automatically projected. Each attribute
   *        specification is composed of:<br>
   *        <li>projectionType - One of the following:<br>
   *        <li>KEYS_ONLY - Only the index and primary keys are projected into the index.
   *        <li>INCLUDE - Only the specified table attributes are projected into the index. The list of projected attributes are in
   *        nonKeyArguments.
   *        <li>ALL - All of the table attributes are projected into the index.<br>
   *        <li>nonKeyArguments - A list of one or more non-key attribute names that are projected into the secondary index. The
   *        total count of attributes provided in NonKeyArguments, summed across all of the secondary indexes, must not exceed 20. If
   *        you project the same attribute into two different indexes, this counts as two distinct attributes when determining the
   *        total.
   * @param localSecondaryIndexes One or more local secondary indexes to be created on the table. Each index is scoped to a given
   *        partition key value. Tables with both a partition key and a sort key can have up to five local secondary indexes. Each
   *        local secondary index in the array includes the following:<br>
   *        <li>indexName - The name of the local secondary index. Must be unique only for this table.
   *        <li>keyExpressions - Specifies the key expressions for the index partition key and optional sort key. key.
   *        <li>projection - Specifies the attributes that are copied (projected) from the table into the index. These are in
   *        addition to the primary key attributes and index key attributes, which are automatically projected. Each attribute
   *        specification is composed of:<br>
   *        <li>projectionType - One of the following:<br>
   *        <li>KEYS_ONLY - Only the index and primary keys are projected into the index.
   *        <li>INCLUDE - Only the specified table attributes are projected into the index. The list of projected attributes are in
   *        nonKeyArguments.
   *        <li>ALL - All of the table attributes are projected into the index.
   *        <li>nonKeyArguments - A list of one or more non-key attribute names that are projected into the local secondary index.
   *        The total count of attributes provided in NonKeyArguments, summed across all of the local secondary indexes, + must not
   *        exceed 20. If you project the same attribute into two different indexes, this + counts as two distinct attributes when
   *        determining the total.
   * @param streamViewType When an item in the table is modified, StreamViewType determines what information is written to the
   *        table's stream. Valid values for StreamViewType are:
   *        <li>KEYS_ONLY - Only the key attributes of the modified item are written to the stream.
   *        <li>NEW_IMAGE - The entire item, as it appears after it was modified, is written to the stream.
   *        <li>OLD_IMAGE - The entire item, as it appeared before it was modified, is written to the stream.
   *        <li>NEW_AND_OLD_IMAGES - Both the new and the old item images of the item are written to the stream.
   * @param streamEnabled Indicates whether DynamoDB Streams is to be enabled (true) or disabled (false).
   * @return Represents the table created
   */
  public Result<TableDescription, RequestIDAttribute> createTable(@Config DynamoDBConfiguration config,
                                                                  @Connection DynamoDBConnection connection,
                                                                  String tableName,
                                                                  List<AttributeDefinition> attributeDefinitions,
                                                                  List<KeySchemaElement> keySchemas,
                                                                  @Summary("The maximum number of strongly consistent reads consumed per second.") Long readCapacityUnits,
                                                                  @Summary("The maximum number of writes consumed per second.") Long writeCapacityUnits,
                                                                  @Optional List<GlobalSecondaryIndex> globalSecondaryIndexes,
                                                                  @Optional List<LocalSecondaryIndex> localSecondaryIndexes,
                                                                  @Summary("StreamViewType determines what information is written to the table's stream.") @Optional StreamViewType streamViewType,
                                                                  @Optional boolean streamEnabled) {
    // Values are handed to TableService::create in the order of the withParam calls. Reordering or
    // removing a call shifts every later argument. Only attributeDefinitions is converted here.
    // The other lists and streamViewType reach the service in the connector's own model types.
    // streamEnabled is a primitive, so an omitted value arrives as false, never null.
    return newExecutionBuilder(config, connection)
        .execute(TableService::create,
                 DynamoDBModelFactory::wrapCreateTable)
        .withParam(tableName)
        .withParam(attributeDefinitions, new ListUnwrapper<>(mapper, com.amazonaws.services.dynamodbv2.model.AttributeDefinition.class))
        .withParam(keySchemas)
        .withParam(readCapacityUnits)
        .withParam(writeCapacityUnits)
        .withParam(globalSecondaryIndexes)
        .withParam(localSecondaryIndexes)
        .withParam(streamViewType)
        .withParam(streamEnabled);
  }

  /**
   * <p>
   * The DeleteTable operation deletes a table and all of its items. After a DeleteTable request, the specified table is in the
   * DELETING state until DynamoDB completes the deletion. If the table is in the ACTIVE state, you can delete it. If a table is
   * in CREATING or UPDATING states, then DynamoDB returns a ResourceInUseException. If the specified table does not exist,
   * DynamoDB returns a ResourceNotFoundException. If table is already in the DELETING state, no error is returned.
   * </p>
   * 
   * @param config the {@link DynamoDBConfiguration}
   * @param connection the {@link DynamoDBConnection}
   * @param tableName the table's name to be deleted. <br>
   *        Allowed characters are a-z, A-Z, 0-9, _ (underscore), - (dash), and . (dot).<br>
   *        Names can be between 3 and 255 characters long.
   * @return Represents the table to be deleted
   */
  public Result<TableDescription, RequestIDAttribute> deleteTable(@Config DynamoDBConfiguration config,
                                                                  @Connection DynamoDBConnection connection,
                                                                  @OfValues(TableValueProvider.class) String tableName) {

    // The service method takes one argument per withParam, so this passes only the table
    // name to delete.
    return newExecutionBuilder(config, connection)
        .execute(TableService::delete,
                 DynamoDBModelFactory::wrapDeleteTable)
        .withParam(tableName);
  }

  /**
   * <p>
   * The DescribeTable operation returns information about the table, including it's current status, it's primary key schema and
   * when it was created.
   * </p>
   * <p>
   * Primary key schema: complete information about the primary key for a table, specifying the attributes that comprise the key
   * and the role that each attribute assumes. A KeySchemaElement represents exactly one attribute of the primary key. For a
   * HASH-type primary key, the only valid KeyType is HASH. For a HASH-AND-RANGE-type primary key, valid KeyType are RANGE and
   * HASH
   * </p>
   * 
   * @param config The {@link DynamoDBConfiguration}
   * @param connection The {@link DynamoDBConnection}
   * @param tableName the table's name to be described
   * @return Represents all the information about the selected table
   */
  public Result<TableDescription, RequestIDAttribute> describeTable(@Config DynamoDBConfiguration config,
                                                                    @Connection DynamoDBConnection connection,
                                                                    @OfValues(TableValueProvider.class) String tableName) {

    // Same shape as deleteTable: a single table name, wrapped into a TableDescription result.
    return newExecutionBuilder(config, connection)
        .execute(TableService::describe,
                 DynamoDBModelFactory::wrapDescribeTable)
        .withParam(tableName);
  }

  /**
   * <p>
   * The ListTables operation returns an array of all the tables associated with the current account and endpoint.
   * </p>
   * 
   * @param config The {@link DynamoDBConfiguration}
   * @param connection The {@link DynamoDBConnection}
   * @param exclusiveStartTableName The first table name that this operation will evaluate. Use the value that was returned for
   *        LastEvaluatedTableName in a previous operation, so that you can obtain the next page of results.
   * @param limit A maximum number of table names to return. If this parameter is not specified, the limit is 100.
   * @return Represents the results of the list tables operation
   */
  public Result<ListTablesResult, RequestIDAttribute> listTables(@Config DynamoDBConfiguration config,
                                                                 @Connection DynamoDBConnection connection,
                                                                 @Summary("The first table name that this operation will evaluate.") @Optional String exclusiveStartTableName,
                                                                 @Optional Integer limit) {

    // Both parameters are optional, so the service can receive null for the start name, the limit
    // or both. The service method's argument order follows the two withParam calls below.
    return newExecutionBuilder(config, connection)
        .execute(TableService::list,
                 (result) -> DynamoDBModelFactory.wrap(result))
        .withParam(exclusiveStartTableName)
        .withParam(limit);
  }

  /**
   * <p>
   * The UpdateTable operation modifies the provisioned throughput settings for a table. Global secondary indexes on the table are
   * not affected.
   * </p>
   * <p>
   * If you want to modify the provisioned throughput of this table, simply specify those parameters and the new provisioned
   * throughput values. DynamoDB returns information about the table including those parameters in the response. If the table is
   * currently in UPDATING state, DynamoDB returns a ResourceInUseException. If the table does not exist, DynamoDB returns a
   * ResourceNotFoundException.
   * </p>
   * 
   * @param config the {@link DynamoDBConfiguration}
   * @param connection the {@link DynamoDBConnection}
   * @param tableName the table's name to be updated
   * @param attributeDefinitions An array of attributes that describe the key schema for the table and indexes.<br>
   *        If you're adding a new global secondary index to the table, AttributeDefinitions must include the key element(s) of the
   *        new index.
   * @param readCapacityUnits The maximum number of strongly consistent reads consumed per second before DynamoDB returns a
   *        ThrottlingException.
   * @param writeCapacityUnits The maximum number of writes consumed per second before DynamoDB returns a ThrottlingException.
   * @param globalSecondaryIndexUpdates An array of one or more global secondary indexes for the table. For each index in the
   *        array, you can request one action:<br>
   *        <li>Create - adds a new global secondary index to the table.
   *        <li>Update - modifies the provisiond throughput settings of an existing global secondary index.
   *        <li>Delete - removes an existing global secondary index from the table.<br>
   *        For a Create request, IndexName, KeySchema, ProvisionedThroughput, and Projection are required parameters. For anUpdate
   *        request, IndexName, ProvisionedThroughput and Projection are required parameters. For a Delete request, IndexName is a
   *        required parameter.<br>
   *        DynamoDB only allows you to perform one update at a time. If you specify an add, update, or delete for a global secondary
   *        index in the GlobalSecondaryIndexUpdates array, then you cannot provide an additional item in the array. The operation
   *        will be rejected with a validation error.
   * @param streamViewType StreamViewType determines what information is written to the table's stream for this table.<br>
   *        Valid values for StreamViewType are:<br>
   *        <li>KEYS_ONLY - Only the key attributes of the modified item are written to the stream.
   *        <li>NEW_IMAGE - The entire item, as it appears after it was modified, is written to the stream.
   *        <li>OLD_IMAGE - The entire item, as it appeared before it was modified, is written to the stream.
   *        <li>NEW_AND_OLD_IMAGES - Both the new and the old item images of the item are written to the stream.
   * @param streamEnabled Indicates whether DynamoDB Streams is to be enabled (true) or disabled (false).
   * @return Represents the updated table
   */
  public Result<TableDescription, RequestIDAttribute> updateTable(@Config DynamoDBConfiguration config,
                                                                  @Connection DynamoDBConnection connection,
                                                                  @OfValues(TableValueProvider.class) String tableName,
                                                                  @Summary("An array of attributes that describe the key schema") @Optional List<AttributeDefinition> attributeDefinitions,
                                                                  @Summary("The maximum number of strongly consistent reads") @Optional Long readCapacityUnits,
                                                                  @Summary("The maximum number of writes consumed per second") @Optional Long writeCapacityUnits,
                                                                  @Optional List<GlobalSecondaryIndexUpdate> globalSecondaryIndexUpdates,
                                                                  @Summary("StreamViewType determines what information is written to the stream for this table.") @Optional StreamViewType streamViewType,
                                                                  @Optional boolean streamEnabled) {

    // The throughput is built here from the two optional Longs rather than passed as separate
    // values, so the service always receives a ProvisionedThroughput object. streamEnabled is not
    // passed on its own. It is captured by the streamViewType converter, so the stream
    // specification is derived from both values together. Global secondary index updates are
    // converted by DynamoDBModelFactory before the call.
    return newExecutionBuilder(config, connection)
        .execute(TableService::update,
                 DynamoDBModelFactory::wrapUpdateTable)
        .withParam(tableName)
        .withParam(attributeDefinitions,
                   new ListUnwrapper<>(mapper, com.amazonaws.services.dynamodbv2.model.AttributeDefinition.class))
        .withParam(new ProvisionedThroughput(readCapacityUnits, writeCapacityUnits))
        .withParam(globalSecondaryIndexUpdates, (updates) -> DynamoDBModelFactory.unwrapGlobalSecondaryIndexUpdates(updates))
        .withParam(streamViewType, (viewType) -> DynamoDBModelFactory.unwrapgetStreamSpecication(viewType, streamEnabled));
  }
}
