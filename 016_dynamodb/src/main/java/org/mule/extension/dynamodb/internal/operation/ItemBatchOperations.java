/*
 * Exposes DynamoDB batch reads and writes as Mule operations. Each method creates an execution
 * builder from the config and connection and names an ItemBatchService method along with a
 * DynamoDBModelFactory converter for its output. It then binds the parameters in order with
 * withParam, converting each one first where a converter is given. The ItemBatchServiceImpl
 * constructor passed to the superclass is the factory that turns a config and connection into that
 * service.
 */
package org.mule.extension.dynamodb.internal.operation;

import java.util.List;
import java.util.Map;

import org.mule.extension.dynamodb.api.attributes.RequestIDAttribute;
import org.mule.extension.dynamodb.api.model.BatchGetItemResult;
import org.mule.extension.dynamodb.api.model.BatchWriteItemResult;
import org.mule.extension.dynamodb.api.model.KeysAndAttributes;
import org.mule.extension.dynamodb.api.model.ReturnConsumedCapacity;
import org.mule.extension.dynamodb.api.model.WriteRequest;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.extension.dynamodb.internal.error.provider.DynamoDBErrorTypeProvider;
import org.mule.extension.dynamodb.internal.service.ItemBatchService;
import org.mule.extension.dynamodb.internal.service.ItemBatchServiceImpl;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Declares DynamoDBErrorTypeProvider's error types for all three batch operations.
 */
@Throws(DynamoDBErrorTypeProvider.class)
public class ItemBatchOperations extends DynamoDBOperations<ItemBatchService> {

  public ItemBatchOperations() {
    // The constructor reference matches the BiFunction from configuration and connection to
    // service that the base class constructor takes, so these operations are built on
    // ItemBatchServiceImpl.
    super(ItemBatchServiceImpl::new);
  }

  public Result<BatchWriteItemResult, RequestIDAttribute> batchPutItem(@Config DynamoDBConfiguration config,
                                                                       @Connection DynamoDBConnection connection,
                                                                       Map<String, List<WriteRequest>> requestPutItems) {
    // The service method's arguments follow the order of the withParam calls. Here the single map is
    // converted by unwrapRequestPutItem and then handed to add.
    return newExecutionBuilder(config, connection)
        .execute(ItemBatchService::add,
                 DynamoDBModelFactory::wrap)
        .withParam(requestPutItems, DynamoDBModelFactory::unwrapRequestPutItem);
  }

  public Result<BatchWriteItemResult, RequestIDAttribute> batchDeleteItem(@Config DynamoDBConfiguration config,
                                                                          @Connection DynamoDBConnection connection,
                                                                          Map<String, List<WriteRequest>> requestDeleteItems) {
    // The map of write requests goes through the same unwrapRequestPutItem conversion as in
    // batchPutItem, then reaches ItemBatchService::delete as its only argument.
    return newExecutionBuilder(config, connection)
        .execute(ItemBatchService::delete,
                 DynamoDBModelFactory::wrap)
        .withParam(requestDeleteItems, DynamoDBModelFactory::unwrapRequestPutItem);
  }

  public Result<BatchGetItemResult, RequestIDAttribute> batchGetItem(@Config DynamoDBConfiguration config,
                                                                     @Connection DynamoDBConnection connection,
                                                                     @Summary("A map of one or more table names") Map<String, KeysAndAttributes> requestItems,
                                                                     @Summary("Determines the level of detail about provisioned consumption") @Optional ReturnConsumedCapacity returnConsumedCapacity) {
    // Two arguments bind in order, requestItems first and then returnConsumedCapacity, and neither
    // is converted. An omitted returnConsumedCapacity has no default, so it arrives as null.
    return newExecutionBuilder(config, connection)
        .execute(ItemBatchService::get,
                 DynamoDBModelFactory::wrap)
        .withParam(requestItems)
        .withParam(returnConsumedCapacity);
  }


}
