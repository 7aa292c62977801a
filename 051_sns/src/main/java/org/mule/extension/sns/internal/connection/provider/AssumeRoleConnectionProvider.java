/*
 * Role-based SNS connection provider: hands the parent a constructor for SNSConnection and, in
 * onConnect, stores the optional test topic on each connection it is given.
 */
package org.mule.extension.sns.internal.connection.provider;

import org.mule.extension.sns.internal.connection.SNSConnection;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Alias("role")
public class AssumeRoleConnectionProvider
  extends ParentAssumeRoleConnectionProvider<SNSConnection> {

  @Parameter
  @DisplayName("Test Topic ARN")
  @Optional
  private String testTopic;

  public AssumeRoleConnectionProvider() {
    super(SNSConnection::new);
  }

  @Override
  protected void onConnect(SNSConnection connection) {
    // testTopic stays null when the parameter is omitted, and that null is passed on unchanged.
    connection.setTestTopicArn(testTopic);
  }
}
