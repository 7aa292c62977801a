/*
 * Declares the connector's single configuration. It ties together the operations class, the
 * message-receiving source and the two ways to connect: fixed credentials or an assumed role. On
 * top of the settings inherited from the shared AWS configuration, it adds an optional default
 * queue URL.
 */
package org.mule.extension.sqs.internal.config;

import org.mule.extension.aws.commons.internal.config.AWSConfig;
import org.mule.extension.sqs.internal.connection.provider.AssumeRoleConnectionProvider;
import org.mule.extension.sqs.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.sqs.internal.operation.SQSOperations;
import org.mule.extension.sqs.internal.source.ReceiveMessagesSource;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * This class represents an extension configuration, values set in this class are commonly used across multiple operations since
 * they represent something core from the extension.
 */
@Configuration(name = "config")
@DisplayName("Configuration")
@Operations(SQSOperations.class)
@ConnectionProviders({BasicConnectionProvider.class, AssumeRoleConnectionProvider.class})
@Sources({ReceiveMessagesSource.class})
public class SQSConfiguration extends AWSConfig {

  // This field is optional, so it stays null when the user leaves it unset. Code that reads it
  // through the getter must then fall back to a URL given elsewhere.
  @Parameter
  @Optional
  @DisplayName("Default Global Queue URL")
  private String defaultQueueUrl;

  public String getDefaultQueueUrl() {
    return defaultQueueUrl;
  }

  public void setDefaultQueueUrl(String defaultQueueUrl) {
    this.defaultQueueUrl = defaultQueueUrl;
  }

}
