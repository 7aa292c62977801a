package org.mule.extension.dynamodb.internal.connection.provider;

import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.runtime.extension.api.annotation.Alias;

/**
 * A provider of connections build around temporary access credentials created through the AWS Security Token Service
 */
@Alias("role")
public class AssumeRoleConnectionProvider extends ParentAssumeRoleConnectionProvider<DynamoDBConnection> {

  /**
   * Binds the assume-role provider to DynamoDBConnection, whose constructor takes the synchronous
   * and asynchronous clients.
   */
  public AssumeRoleConnectionProvider() {
    super(DynamoDBConnection::new);
  }

}
