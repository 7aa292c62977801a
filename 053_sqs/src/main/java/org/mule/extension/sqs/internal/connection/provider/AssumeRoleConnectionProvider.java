/*
 * Connection provider registered under the alias "role", which connects by assuming an AWS role.
 * It hands SQSConnection::new to its parent so each built client is wrapped in an SQSConnection,
 * and copies its optional test queue ARN onto every new connection.
 */
package org.mule.extension.sqs.internal.connection.provider;

import org.mule.extension.sqs.internal.connection.SQSConnection;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * This connection provider assumes an AWS role to build an {@link AmazonSQS} instance.
 */
@Alias("role")
public class AssumeRoleConnectionProvider
    extends ParentAssumeRoleConnectionProvider<SQSConnection> {

  @Parameter
  @DisplayName("Test Queue ARN")
  @Optional
  private String testQueueArn;

  public AssumeRoleConnectionProvider() {
    super(SQSConnection::new);
  }

  /**
   * Without this copy, the connection's ARN would stay null and validate would only log a warning.
   */
  @Override
  protected void onConnect(SQSConnection connection) {
    connection.setTestQueueArn(testQueueArn);
  }

  public void setTestQueueArn(String testQueueArn) {
    this.testQueueArn = testQueueArn;
  }

}
