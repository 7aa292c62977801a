/*
 * Exposes single-item DynamoDB reads and writes as Mule operations over an ItemService. Each
 * method builds an execution from the config and connection and picks the ItemService method to
 * call. It also picks the DynamoDBModelFactory function that turns the service output into the
 * result, then binds parameters in order with withParam. Item and key maps taken from the message
 * are converted with unwrapKey before they reach the service. tableName is the metadata key in
 * every method, so the key resolvers receive the chosen table when they describe the content
 * parameter.
 */
package org.mule.extension.dynamodb.internal.operation;

import java.util.List;
import java.util.Map;

import org.mule.extension.dynamodb.api.attributes.RequestIDAttribute;
import org.mule.extension.dynamodb.api.model.AttributeValue;
import org.mule.extension.dynamodb.api.model.AttributeValueUpdate;
import org.mule.extension.dynamodb.api.model.DeleteItemResult;
import org.mule.extension.dynamodb.api.model.ExpectedAttributeValue;
import org.mule.extension.dynamodb.api.model.GetItemResult;
import org.mule.extension.dynamodb.api.model.PutItemResult;
import org.mule.extension.dynamodb.api.model.ReturnConsumedCapacity;
import org.mule.extension.dynamodb.api.model.ReturnItemCollectionMetrics;
import org.mule.extension.dynamodb.api.model.ReturnValue;
import org.mule.extension.dynamodb.api.model.UpdateItemResult;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.extension.dynamodb.internal.error.provider.DynamoDBErrorTypeProvider;
import org.mule.extension.dynamodb.internal.metadata.KeyInputMetadataResolver;
import org.mule.extension.dynamodb.internal.metadata.KeyMetadataResolver;
import org.mule.extension.dynamodb.internal.operation.param.Condition;
import org.mule.extension.dynamodb.internal.operation.param.Expression;
import org.mule.extension.dynamodb.internal.service.ItemService;
import org.mule.extension.dynamodb.internal.service.ItemServiceImpl;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Declares DynamoDBErrorTypeProvider's error types for every item operation here.
 */
@Throws(DynamoDBErrorTypeProvider.class)
public class ItemOperations extends DynamoDBOperations<ItemService> {

  public ItemOperations() {
    // ItemServiceImpl::new fits the BiFunction from configuration and connection to service that
    // the base class constructor takes.
    super(ItemServiceImpl::new);
  }

  /**
   * key is marked as content, so when no explicit value is given the runtime takes it from the
   * message payload. attributesToGets and projectionExpression are both forwarded; they are the
   * legacy and the expression way of choosing which attributes come back. Enum::name turns
   * returnConsumedCapacity into its constant name, so the default NONE reaches ItemService::get as
   * the string "NONE", and TOTAL as "TOTAL".
   */
  public Result<GetItemResult, RequestIDAttribute> getItem(@Config DynamoDBConfiguration config,
                                                           @Connection DynamoDBConnection connection,
                                                           @MetadataKeyId(KeyMetadataResolver.class) String tableName,
                                                           @Summary("A map of attribute names to AttributeValue objects") @TypeResolver(KeyInputMetadataResolver.class) @Content Map<String, AttributeValue> key,
                                                           @Optional List<String> attributesToGets,
                                                           @Summary("Determines the read consistency model") @Optional boolean consistentRead,
                                                           @Summary("One or more substitution tokens for attribute names in an expression.") @Optional Map<String, String> expressionAttributeNames,
                                                           @Optional String projectionExpression,
                                                           @Optional(
                                                               defaultValue = "NONE") ReturnConsumedCapacity returnConsumedCapacity) {
    // The service method's parameters bind in the same order as the withParam calls below. Several of them
    // are Strings or Maps, so swapping two calls can still compile while sending values to the
    // wrong arguments. An omitted consistentRead arrives as false because it is a primitive.
    return newExecutionBuilder(config, connection)
        .execute(ItemService::get,
                 DynamoDBModelFactory::wrap)
        .withParam(tableName)
        .withParam(key, DynamoDBModelFactory::unwrapKey)
        .withParam(attributesToGets)
        .withParam(consistentRead)
        .withParam(expressionAttributeNames)
        .withParam(projectionExpression)
        .withParam(returnConsumedCapacity, Enum::name);
  }

  public Result<PutItemResult, RequestIDAttribute> putItem(@Config DynamoDBConfiguration config,
                                                           @Connection DynamoDBConnection connection,
                                                           @MetadataKeyId(KeyMetadataResolver.class) String tableName,
                                                           @TypeResolver(KeyInputMetadataResolver.class) @Content Map<String, AttributeValue> item) {
    // ItemService::add receives two arguments, the table name and the item map. The whole item,
    // not only its key attributes, goes through unwrapKey, the same conversion used for keys in
    // getItem and deleteItem.
    return newExecutionBuilder(config, connection)
        .execute(ItemService::add,
                 DynamoDBModelFactory::wrap)
        .withParam(tableName)
        .withParam(item, DynamoDBModelFactory::unwrapKey);
  }

  public Result<DeleteItemResult, RequestIDAttribute> deleteItem(@Config DynamoDBConfiguration config,
                                                                 @Connection DynamoDBConnection connection,
                                                                 @MetadataKeyId(KeyMetadataResolver.class) String tableName,
                                                                 @TypeResolver(KeyInputMetadataResolver.class) @Content Map<String, AttributeValue> primarykey) {
    // ItemService::delete receives only the table name and the converted primary key map, because
    // no condition or return-value options are offered here.
    return newExecutionBuilder(config, connection)
        .execute(ItemService::delete,
                 DynamoDBModelFactory::wrap)
        .withParam(tableName)
        .withParam(primarykey, DynamoDBModelFactory::unwrapKey);
  }

  /**
   * attributeUpdates and expected go through their own converters, unwrapAttributeValueUpdate and
   * unwrapExpected, while the other eight arguments are passed as received. Omitted optional
   * enums, strings and maps reach the service as null. updateExpression and attributeUpdates are
   * both forwarded; they are the expression and the legacy way of describing the changes.
   */
  public Result<UpdateItemResult, RequestIDAttribute> updateItem(@Config DynamoDBConfiguration config,
                                                                 @Connection DynamoDBConnection connection,
                                                                 @MetadataKeyId(KeyMetadataResolver.class) String tableName,
                                                                 @TypeResolver(KeyInputMetadataResolver.class) @Content Map<String, AttributeValue> key,
                                                                 @ParameterGroup(name = "Condition") Condition condition,
                                                                 @ParameterGroup(name = "Expression") Expression expression,
                                                                 @Summary("Determines the level of detail about provisioned consumption.") @Optional ReturnConsumedCapacity returnConsumedCapacity,
                                                                 @Optional ReturnItemCollectionMetrics returnItemCollectionMetrics,
                                                                 @Summary("Use if you want to get the item attributes as they appear.") @Optional ReturnValue returnValues,
                                                                 @Summary("An expression that defines one or more attributes to be updated.") @Optional String updateExpression,
                                                                 @Optional Map<String, AttributeValueUpdate> attributeUpdates,
                                                                 @Optional Map<String, ExpectedAttributeValue> expected) {

    // The service method takes ten arguments, one per withParam call, in that order. Its result is
    // built with updateItem rather than wrap. The Condition and Expression groups are passed as
    // whole objects. Unlike getItem, returnConsumedCapacity is passed as the enum, without a
    // default.
    return newExecutionBuilder(config, connection)
        .execute(ItemService::update,
                 DynamoDBModelFactory::updateItem)
        .withParam(tableName)
        .withParam(key, DynamoDBModelFactory::unwrapKey)
        .withParam(condition)
        .withParam(expression)
        .withParam(returnConsumedCapacity)
        .withParam(returnItemCollectionMetrics)
        .withParam(returnValues)
        .withParam(updateExpression)
        .withParam(attributeUpdates, DynamoDBModelFactory::unwrapAttributeValueUpdate)
        .withParam(expected, DynamoDBModelFactory::unwrapExpected);
  }


}
