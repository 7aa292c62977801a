/*
 * Declares single-item operations on one table: update, get, put and delete. Each takes a table
 * name and a key or item as SDK attribute maps and returns the matching SDK result.
 */
package org.mule.extension.dynamodb.internal.service;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;

import java.util.List;
import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.dynamodb.api.model.ReturnConsumedCapacity;
import org.mule.extension.dynamodb.api.model.ReturnItemCollectionMetrics;
import org.mule.extension.dynamodb.api.model.ReturnValue;
import org.mule.extension.dynamodb.internal.operation.param.Condition;
import org.mule.extension.dynamodb.internal.operation.param.Expression;

public interface ItemService extends ConnectorService {

    /**
     * Accepts expression-style inputs (condition, expression, update expression) and legacy inputs
     * (attribute updates, expected values) together, and passes all of them on.
     */
    UpdateItemResult update(String tableName, Map<String, AttributeValue> key, Condition condition, Expression expression,
            ReturnConsumedCapacity returnConsumedCapacity, ReturnItemCollectionMetrics returnItemCollectionMetrics,
            ReturnValue returnValue, String updateExpression, Map<String, AttributeValueUpdate> attributeUpdates,
            Map<String, ExpectedAttributeValue> expected);

    /**
     * Unlike update, this method takes the capacity setting as a plain string, not the connector
     * enum.
     */
    GetItemResult get(String tableName, Map<String, AttributeValue> key, List<String> attributesToGet, boolean consistentRead,
            Map<String, String> expressionAttributeNames, String projectionExpression, String returnConsumedCapacity);

    /**
     * The item map must hold the table's full primary key along with any other attributes to
     * store.
     */
    PutItemResult add(String tableName, Map<String, AttributeValue> item);

    /**
     * primarykey identifies the single item to remove.
     */
    DeleteItemResult delete(String tableName, Map<String, AttributeValue> primarykey);
}
