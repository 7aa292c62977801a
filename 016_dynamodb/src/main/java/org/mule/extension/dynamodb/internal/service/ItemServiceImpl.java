/*
 * Builds single-item requests and sends them over the shared connection. update assembles its
 * request field by field: it unwraps expression attribute values through DynamoDBModelFactory and
 * sets the enum-based options only when they are non-null. get, add and delete each build their
 * request in one chained expression. Put and delete ask for the old item back, so their results
 * carry the item as it stood before the write.
 */
package org.mule.extension.dynamodb.internal.service;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.extension.dynamodb.api.model.ReturnConsumedCapacity;
import org.mule.extension.dynamodb.api.model.ReturnItemCollectionMetrics;
import org.mule.extension.dynamodb.api.model.ReturnValue;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.extension.dynamodb.internal.operation.param.Condition;
import org.mule.extension.dynamodb.internal.operation.param.Expression;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;

public class ItemServiceImpl extends DynamoDBServiceImpl implements ItemService {

    public ItemServiceImpl(DynamoDBConfiguration config, DynamoDBConnection connection) {
        super(config, connection);
    }

    @Override
    public UpdateItemResult update(String tableName, Map<String, AttributeValue> key, Condition condition, Expression expression,
            ReturnConsumedCapacity returnConsumedCapacity, ReturnItemCollectionMetrics returnItemCollectionMetrics,
            ReturnValue returnValue, String updateExpression, Map<String, AttributeValueUpdate> attributeUpdates,
            Map<String, ExpectedAttributeValue> expected) {

        UpdateItemRequest updateItemRequest = new UpdateItemRequest();

        updateItemRequest.setTableName(tableName);
        updateItemRequest.setKey(key);
        // condition and expression are dereferenced directly, so both objects must be non-null
        // even when no condition or expression is wanted; their own fields may be null.
        updateItemRequest.setConditionExpression(condition.getConditionExpression());
        updateItemRequest.setExpressionAttributeNames(expression.getAttributeNames());
        // Expression attribute values arrive in connector form and are converted to SDK
        // AttributeValue maps before use.
        updateItemRequest
                .setExpressionAttributeValues(DynamoDBModelFactory.unwrapKey(expression.getAttributeValues()));
        updateItemRequest.setUpdateExpression(updateExpression);
        // Legacy expected values and attribute updates are copied alongside the expression fields;
        // this code does not check one set against the other.
        updateItemRequest.setExpected(expected);
        updateItemRequest.setAttributeUpdates(attributeUpdates);

        // The operator is sent as its enum string only when present; otherwise the request field
        // stays unset.
        Optional.ofNullable(condition.getConditionalOperator()).map(Object::toString)
                .ifPresent(updateItemRequest::setConditionalOperator);

        // Each optional return setting is converted with toString and set only when given, so an
        // absent choice leaves the service default in place.
        if (returnItemCollectionMetrics != null) {
            updateItemRequest.setReturnItemCollectionMetrics(returnItemCollectionMetrics.toString());
        }
        if (returnValue != null) {
            updateItemRequest.setReturnValues(returnValue.toString());
        }
        if (returnConsumedCapacity != null) {
            updateItemRequest.setReturnConsumedCapacity(returnConsumedCapacity.toString());
        }

        return getConnection().updateItem(updateItemRequest);
    }

    @Override
    public GetItemResult get(String tableName, Map<String, AttributeValue> key, List<String> attributesToGet,
            boolean consistentRead, Map<String, String> expressionAttributeNames, String projectionExpression,
            String returnConsumedCapacity) {

        // Every argument is passed straight through, so a null leaves its request field unset.
        // consistentRead is a primitive and is always sent.
        return getConnection().getItem(new GetItemRequest().withTableName(tableName).withConsistentRead(consistentRead)
                .withReturnConsumedCapacity(returnConsumedCapacity).withProjectionExpression(projectionExpression)
                .withExpressionAttributeNames(expressionAttributeNames).withAttributesToGet(attributesToGet).withKey(key));
    }

    @Override
    public PutItemResult add(String tableName, Map<String, AttributeValue> item) {
        // ALL_OLD makes the result hold the replaced item's attributes when the key already
        // existed, and none when the item is new.
        return getConnection().putItem(
                new PutItemRequest().withReturnValues("ALL_OLD").withTableName(tableName).withItem(item));
    }

    @Override
    public DeleteItemResult delete(String tableName, Map<String, AttributeValue> primarykey) {
        // Likewise, ALL_OLD returns the removed item's attributes in the delete result.
        return getConnection().deleteItem(
                new DeleteItemRequest().withReturnValues("ALL_OLD").withTableName(tableName).withKey(primarykey));
    }
}
