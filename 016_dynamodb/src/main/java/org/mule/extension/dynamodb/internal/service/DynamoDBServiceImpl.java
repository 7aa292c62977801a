/*
 * Common base for the DynamoDB services: it only hands the configuration and connection to
 * DefaultConnectorService, whose getConnection() the subclasses call to send every request.
 */
package org.mule.extension.dynamodb.internal.service;

import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.dynamodb.internal.config.DynamoDBConfiguration;
import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;

public class DynamoDBServiceImpl extends DefaultConnectorService<DynamoDBConfiguration, DynamoDBConnection> {

    public DynamoDBServiceImpl(DynamoDBConfiguration config, DynamoDBConnection connection) {
        super(config, connection);
    }
}
