/*
 * Configuration element of the connector. It inherits the shared AWS settings from AWSConfig and
 * adds an optional default topic ARN. Its annotations attach the SNSOperations class and offer two
 * ways to connect: basic credentials or an assumed role. The Mule runtime fills the parameter
 * field from the config element, and operations run against this configuration.
 */
package org.mule.extension.sns.internal.config;

import org.mule.extension.aws.commons.internal.config.AWSConfig;
import org.mule.extension.sns.internal.connection.provider.AssumeRoleConnectionProvider;
import org.mule.extension.sns.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.sns.internal.operation.SNSOperations;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Holds the AWS configuration and some useful information regarding how to acces AWS services.
 *
 */
@Configuration(name = "config")
@DisplayName("configuration")
@Operations({SNSOperations.class})
@ConnectionProviders({
    // The two providers are alternatives, and a config element picks one of them to build its
    // connections.
    BasicConnectionProvider.class,
    AssumeRoleConnectionProvider.class
})
public class SNSConfiguration extends AWSConfig {

  // Marked optional, so the field stays null when the config element leaves it out.
  @Parameter
  @DisplayName("Globally Defined Default Topic ARN")
  @Optional
  private String defaultTopicArn;

  public String getDefaultTopicArn() {
    return defaultTopicArn;
  }

  public void setDefaultTopicArn(String defaultTopicArn) {
    this.defaultTopicArn = defaultTopicArn;
  }

}
