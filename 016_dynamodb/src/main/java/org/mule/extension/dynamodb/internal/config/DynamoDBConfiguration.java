package org.mule.extension.dynamodb.internal.config;

import org.mule.extension.aws.commons.internal.config.AWSConfig;
import org.mule.extension.dynamodb.internal.connection.provider.AssumeRoleConnectionProvider;
import org.mule.extension.dynamodb.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.dynamodb.internal.operation.ItemBatchOperations;
import org.mule.extension.dynamodb.internal.operation.ItemOperations;
import org.mule.extension.dynamodb.internal.operation.QueryOperations;
import org.mule.extension.dynamodb.internal.operation.TableOperations;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Extension configuration for the DynamoDB item, batch, query and table operations.
 *
 * <p>
 * The configuration is linked to the basic and assume-role connection providers.
 */
@Configuration(name = "config")
@DisplayName("Configuration")
@Operations({ItemBatchOperations.class, ItemOperations.class, QueryOperations.class, TableOperations.class})
@ConnectionProviders({BasicConnectionProvider.class, AssumeRoleConnectionProvider.class})
public class DynamoDBConfiguration extends AWSConfig {
}
