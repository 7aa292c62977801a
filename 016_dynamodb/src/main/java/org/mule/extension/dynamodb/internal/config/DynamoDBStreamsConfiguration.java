package org.mule.extension.dynamodb.internal.config;

import org.mule.connectors.commons.template.config.ConnectorConfig;
import org.mule.extension.dynamodb.internal.connection.provider.StreamsConnectionProvider;
import org.mule.extension.dynamodb.internal.operation.DynamoDBStreamsOperations;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Extension configuration for the DynamoDB Streams operations.
 *
 * <p>
 * The configuration is linked to the streams connection provider.
 */
@Configuration(name = "streams-config")
@DisplayName("StreamsConfiguration")
@Operations(DynamoDBStreamsOperations.class)
@ConnectionProviders(StreamsConnectionProvider.class)
public class DynamoDBStreamsConfiguration implements ConnectorConfig {
}
