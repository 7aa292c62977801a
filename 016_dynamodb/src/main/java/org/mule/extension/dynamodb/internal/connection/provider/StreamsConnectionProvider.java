package org.mule.extension.dynamodb.internal.connection.provider;

import org.mule.extension.dynamodb.internal.connection.DynamoDBStreamsConnection;
import org.mule.runtime.extension.api.annotation.Alias;

/**
 * A provider of connections for DynamoDB streams services build around an access key id and secret key
 */
@Alias("streams")
public class StreamsConnectionProvider extends ParentStreamsConnectionProvider<DynamoDBStreamsConnection> {

  /**
   * Binds the streams provider to DynamoDBStreamsConnection, which takes a synchronous and an
   * asynchronous Streams client.
   */
  public StreamsConnectionProvider() {
    super(DynamoDBStreamsConnection::new);
  }

}
