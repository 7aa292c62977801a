package org.mule.extension.dynamodb.internal.connection.provider;

import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.runtime.extension.api.annotation.Alias;

/**
 * A provider of connections build around an access key id and secret key
 */
@Alias("basic")
public class BasicConnectionProvider extends ParentBasicConnectionProvider<DynamoDBConnection> {

  /**
   * Fixes the connection type to DynamoDBConnection, built from a synchronous and an asynchronous
   * client.
   */
  public BasicConnectionProvider() {
    super(DynamoDBConnection::new);
  }
}
