/*
 * Reuses the shared key-based provider for DynamoDB Streams instead of tables. The generic types
 * and both builders are the Streams client variants, so connections built here are bound to the
 * stream clients, not the table clients.
 */
package org.mule.extension.dynamodb.internal.connection.provider;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBStreams;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBStreamsAsync;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBStreamsAsyncClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBStreamsClientBuilder;

import java.util.function.BiFunction;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;

public abstract class ParentStreamsConnectionProvider<CONNECTION extends AWSConnection<AmazonDynamoDBStreams, AmazonDynamoDBStreamsAsync>>
    extends org.mule.extension.aws.commons.internal.connection.provider.BasicConnectionProvider<AmazonDynamoDBStreams, AmazonDynamoDBStreamsAsync, AmazonDynamoDBStreamsClientBuilder, AmazonDynamoDBStreamsAsyncClientBuilder, CONNECTION> {

  /**
   * The factory takes the synchronous Streams client first and the asynchronous one second, and a
   * fresh standard builder of each kind is passed up.
   */
  public ParentStreamsConnectionProvider(BiFunction<AmazonDynamoDBStreams, AmazonDynamoDBStreamsAsync, CONNECTION> connetionConstructor) {
    super(connetionConstructor, AmazonDynamoDBStreamsClientBuilder.standard(), AmazonDynamoDBStreamsAsyncClientBuilder.standard());
  }
}
