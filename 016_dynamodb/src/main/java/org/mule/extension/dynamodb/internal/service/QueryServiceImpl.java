/*
 * Translates a QueryParameters bundle into SDK query and scan requests and sends them over the
 * shared connection. Both methods copy the same shared fields in nearly the same order, converting
 * connector-form keys, values and conditions through DynamoDBModelFactory. query adds key
 * conditions and sort direction; scan adds segment settings. A change to the shared fields has to
 * be made in both methods to keep them in step.
 */
package org.mule.extension.dynamodb.internal.service;

import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.util.Map;
import java.util.Optional;

import org.mule.extension.dynamodb.api.model.Condition;
import org.mule.extension.dynamodb.api.model.Select;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.extension.dynamodb.internal.operation.param.QueryParameters;
import org.mule.extension.dynamodb.internal.util.DynamoDBModelFactory;

public class QueryServiceImpl extends DynamoDBServiceImpl implements QueryService {

    public QueryServiceImpl(DynamoDBConfiguration config, DynamoDBConnection connection) {
        super(config, connection);
    }

    @Override
    public QueryResult query(QueryParameters queryParameters, String keyConditionExpression,
            Map<String, Condition> keyConditions, boolean scanIndexForward, Select select) {
        QueryRequest queryRequest = new QueryRequest();

        queryRequest.setTableName(queryParameters.getTableName());
        queryRequest.setAttributesToGet(queryParameters.getAttributesToGets());
        // Enum options are copied as strings only when present, so an absent operator leaves the
        // request field unset.
        Optional.ofNullable(queryParameters.getConditionalOperator()).map(Object::toString)
                .ifPresent(queryRequest::setConditionalOperator);
        queryRequest.setConsistentRead(queryParameters.isConsistentRead());
        // The start key carries the previous page's last evaluated key in connector form;
        // unwrapping it lets a caller resume paging where the last page stopped.
        queryRequest.setExclusiveStartKey(DynamoDBModelFactory
                .unwrapKey(queryParameters.getExclusiveStartKey()));
        queryRequest.setExpressionAttributeNames(queryParameters.getAttributeNames());
        queryRequest.setExpressionAttributeValues(DynamoDBModelFactory
                .unwrapKey(queryParameters.getAttributeValues()));
        queryRequest.setFilterExpression(queryParameters.getFilterExpression());
        queryRequest.setIndexName(queryParameters.getIndexName());
        queryRequest.setKeyConditionExpression(keyConditionExpression);
        // Key conditions come as a separate argument, while the query filter reuses the shared
        // condition filter; both go through the same conversion.
        queryRequest.setKeyConditions(DynamoDBModelFactory.unwrapKeyConditionsorFilters(keyConditions));
        queryRequest.setQueryFilter(DynamoDBModelFactory.unwrapKeyConditionsorFilters(queryParameters
                .getConditionFilter()));
        queryRequest.setLimit(queryParameters.getLimit());
        queryRequest.setProjectionExpression(queryParameters.getProjectionExpression());
        Optional.ofNullable(queryParameters.getReturnConsumedCapacity()).map(Object::toString)
                .ifPresent(queryRequest::setReturnConsumedCapacity);
        // scanIndexForward is primitive, so the sort direction is always set: true reads ascending
        // by sort key, false reads descending.
        queryRequest.setScanIndexForward(scanIndexForward);
        // Select is optional and is sent as its enum string only when given.
        if (select != null) {
            queryRequest.setSelect(select.toString());
        }

        return getConnection().query(queryRequest);
    }

    @Override
    public ScanResult scan(QueryParameters queryParameters, Integer segment, Select select, Integer totalSegments) {
        ScanRequest scanRequest = new ScanRequest();

        scanRequest.setTableName(queryParameters.getTableName());
        scanRequest.setAttributesToGet(queryParameters.getAttributesToGets());
        Optional.ofNullable(queryParameters.getConditionalOperator()).map(Object::toString)
                .ifPresent(scanRequest::setConditionalOperator);
        scanRequest.setConsistentRead(queryParameters.isConsistentRead());
        // The same unwrapping as in query turns the connector-form start key and attribute values
        // into SDK maps.
        scanRequest.setExclusiveStartKey(DynamoDBModelFactory.unwrapKey(queryParameters.getExclusiveStartKey()));
        scanRequest.setExpressionAttributeNames(queryParameters.getAttributeNames());
        scanRequest.setExpressionAttributeValues(DynamoDBModelFactory.unwrapKey(queryParameters.getAttributeValues()));
        scanRequest.setFilterExpression(queryParameters.getFilterExpression());
        scanRequest.setIndexName(queryParameters.getIndexName());
        scanRequest.setLimit(queryParameters.getLimit());
        scanRequest.setProjectionExpression(queryParameters.getProjectionExpression());
        Optional.ofNullable(queryParameters.getReturnConsumedCapacity()).map(Object::toString)
                .ifPresent(scanRequest::setReturnConsumedCapacity);
        // The scan filter is the same shared condition filter that query sends as its query
        // filter.
        scanRequest.setScanFilter(DynamoDBModelFactory.unwrapKeyConditionsorFilters(queryParameters.getConditionFilter()));
        // Segment and total segments are copied as given, including null. A parallel scan needs
        // both; for example, segment 0 with total 4 reads one of four disjoint parts of the table.
        scanRequest.setSegment(segment);
        if (select != null) {
            scanRequest.setSelect(select.toString());
        }
        scanRequest.setTotalSegments(totalSegments);
        return getConnection().scan(scanRequest);
    }
}
