/*
 * Declares the read-many operations: a query by key condition, and a full or segmented scan. Both
 * take a shared QueryParameters bundle plus the options that only that call uses.
 */
package org.mule.extension.dynamodb.internal.service;

import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.dynamodb.api.model.Condition;
import org.mule.extension.dynamodb.api.model.Select;
import org.mule.extension.dynamodb.internal.operation.param.QueryParameters;

public interface QueryService extends ConnectorService {

    QueryResult query(QueryParameters parameters, String keyConditionExpression, Map<String, Condition> keyConditions,
            boolean scanIndexForward, Select select);

    /**
     * segment and totalSegments are boxed, so a plain unsegmented scan can leave both null.
     */
    ScanResult scan(QueryParameters queryParameters, Integer segment, Select select, Integer totalSegments);
}
