/*
 * Binds the shared key-based provider to DynamoDB's synchronous and asynchronous clients, so
 * subclasses only choose the connection type.
 */
package org.mule.extension.dynamodb.internal.connection.provider;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsync;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsyncClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;

public abstract class ParentBasicConnectionProvider<CONNECTION extends AWSConnection<AmazonDynamoDB, AmazonDynamoDBAsync>>
    extends org.mule.extension.aws.commons.internal.connection.provider.BasicConnectionProvider<AmazonDynamoDB, AmazonDynamoDBAsync, AmazonDynamoDBClientBuilder, AmazonDynamoDBAsyncClientBuilder, CONNECTION> {

  /**
   * Each call to standard() yields a new builder, so no two provider instances share a builder.
   */
  public ParentBasicConnectionProvider(BiFunction<AmazonDynamoDB, AmazonDynamoDBAsync, CONNECTION> connetionConstructor) {
    super(connetionConstructor, AmazonDynamoDBClientBuilder.standard(), AmazonDynamoDBAsyncClientBuilder.standard());
  }
}
