/*
 * Sends batch item requests over the shared connection. add and delete build the same kind of
 * batch write request from the given map and always ask for total consumed capacity, so the two
 * differ only in which write requests the caller put in the map. get converts the connector's
 * per-table key sets into SDK form with DynamoDBModelFactory before issuing one batch read.
 */
package org.mule.extension.dynamodb.internal.service;

import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import java.util.List;
import java.util.Map;

import org.mule.extension.dynamodb.api.model.KeysAndAttributes;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;

public class ItemBatchServiceImpl extends DynamoDBServiceImpl implements ItemBatchService {

    public ItemBatchServiceImpl(DynamoDBConfiguration config, DynamoDBConnection connection) {
        super(config, connection);
    }

    @Override
    public BatchWriteItemResult add(Map<String, List<WriteRequest>> requestPutItems) {
        // The SDK ReturnConsumedCapacity enum is the one imported here, so TOTAL is fixed and the
        // caller cannot turn capacity reporting off.
        return getConnection().batchWriteItem(new BatchWriteItemRequest().withRequestItems(requestPutItems)
                .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
    }

    @Override
    public BatchWriteItemResult delete(Map<String, List<WriteRequest>> requestDeleteItems) {

        return getConnection().batchWriteItem(new BatchWriteItemRequest().withRequestItems(requestDeleteItems)
                .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL));
    }

    @Override
    public BatchGetItemResult get(Map<String, KeysAndAttributes> requestItems,
            org.mule.extension.dynamodb.api.model.ReturnConsumedCapacity returnConsumedCapacity) {
        BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();

        // Per-table key sets arrive in connector form and are unwrapped into SDK KeysAndAttributes
        // before the request is sent.
        batchGetItemRequest.setRequestItems(DynamoDBModelFactory.unwrapRequestItems(requestItems));
        // Capacity reporting is set only when requested. The fully qualified parameter type keeps
        // it apart from the imported SDK enum with the same name.
        if (returnConsumedCapacity != null) {
            batchGetItemRequest.setReturnConsumedCapacity(returnConsumedCapacity.toString());
        }

        return getConnection().batchGetItem(batchGetItemRequest);
    }
}
