/*
 * Basic-credentials counterpart of the role provider, with the same SNSConnection constructor and
 * the same copying of the optional test topic onto the connection in onConnect.
 */
package org.mule.extension.sns.internal.connection.provider;

import org.mule.extension.sns.internal.connection.SNSConnection;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Alias("basic")
public class BasicConnectionProvider
  extends ParentBasicConnectionProvider<SNSConnection> {

  @Parameter
  @DisplayName("Test Topic")
  @Optional
  private String testTopic;

  public BasicConnectionProvider() {
    // SNSConnection::new fits the BiFunction because SNSConnection has a constructor taking an
    // AmazonSNS and an AmazonSNSAsync.
    super(SNSConnection::new);
  }

  @Override
  protected void onConnect(SNSConnection connection) {
    connection.setTestTopicArn(testTopic);
  }
}
