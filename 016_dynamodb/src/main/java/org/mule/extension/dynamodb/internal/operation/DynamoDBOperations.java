/*
 * Base for the DynamoDB operation classes. It fixes the config and connection types of
 * AWSOperations and leaves only the service type open, so each subclass picks its service through
 * its constructor.
 */
package org.mule.extension.dynamodb.internal.operation;

import org.mule.connectors.atlantic.commons.builder.lambda.function.BiFunction;
import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.aws.commons.internal.operation.AWSOperations;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;

public class DynamoDBOperations<SERVICE extends ConnectorService>
        extends AWSOperations<DynamoDBConfiguration, DynamoDBConnection, SERVICE> {

    /**
     * The constructor must map a configuration and a connection to a SERVICE instance.
     */
    public DynamoDBOperations(BiFunction<DynamoDBConfiguration, DynamoDBConnection, SERVICE> serviceConstructor) {
        super(serviceConstructor);
    }
}
