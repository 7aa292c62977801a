/*
 * Declares the batch item operations. Writes and deletes take ready-built SDK write requests keyed
 * by table name and return the batch write result. Reads take connector-level key sets per table
 * plus an optional capacity setting.
 */
package org.mule.extension.dynamodb.internal.service;

import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import java.util.List;
import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.dynamodb.api.model.KeysAndAttributes;
import org.mule.extension.dynamodb.api.model.ReturnConsumedCapacity;

public interface ItemBatchService extends ConnectorService {

    BatchWriteItemResult add(Map<String, List<WriteRequest>> requestPutItems);

    BatchWriteItemResult delete(Map<String, List<WriteRequest>> requestDeleteItems);

    /**
     * The capacity parameter is the connector's own enum, not the SDK enum of the same name.
     */
    BatchGetItemResult get(Map<String, KeysAndAttributes> requestItems, ReturnConsumedCapacity returnConsumedCapacity);

}
