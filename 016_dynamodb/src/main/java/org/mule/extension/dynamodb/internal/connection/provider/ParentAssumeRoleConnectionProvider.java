/*
 * Binds the shared assume-role provider to DynamoDB's synchronous and asynchronous clients.
 * Subclasses pass a factory that builds their connection type from the two clients, and this class
 * supplies a fresh standard builder for each client kind.
 */
package org.mule.extension.dynamodb.internal.connection.provider;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsync;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsyncClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;

public class ParentAssumeRoleConnectionProvider<CONNECTION extends AWSConnection<AmazonDynamoDB, AmazonDynamoDBAsync>>
    extends org.mule.extension.aws.commons.internal.connection.provider.AssumeRoleConnectionProvider<AmazonDynamoDB, AmazonDynamoDBAsync, AmazonDynamoDBClientBuilder, AmazonDynamoDBAsyncClientBuilder, CONNECTION> {

  /**
   * The factory receives the synchronous client first and the asynchronous client second,
   * following the type order of the BiFunction.
   */
  public ParentAssumeRoleConnectionProvider(
                                            BiFunction<AmazonDynamoDB, AmazonDynamoDBAsync, CONNECTION> connectionConstructor) {
    super(connectionConstructor, AmazonDynamoDBClientBuilder.standard(), AmazonDynamoDBAsyncClientBuilder.standard());
  }
}
