/*
 * Holds SQS connection settings declared as extension parameters and passes some of them to the
 * SQS client builder that setClientBuilder creates. The setters for URL, region and default queue
 * name write the field and then call into clientBuilder, so setClientBuilder must run before any
 * of them. Region lookups go through getConfigRegion, with getDefaultRegion supplying the US East
 * 1 endpoint.
 */
package org.mule.extension.sqs.api.parameters;

import com.amazonaws.services.sqs.AmazonSQSClient;

import org.mule.extension.aws.commons.CommonParameters;
import org.mule.extension.sqs.api.model.RegionEndpoint;
import org.mule.extension.sqs.internal.provider.SQSClientBuilder;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Stores the common SQS connection parameters: credentials, queue and region endpoint.
 *
 */
public class SQSCommonParameters extends CommonParameters<AmazonSQSClient> {

  @Parameter
  @DisplayName("Access Key")
  @Placement(order = 4)
  String accessKey;

  @Parameter
  @DisplayName("Secret Key")
  @Placement(order = 5)
  String secretKey;

  @Parameter
  @DisplayName("Try Default AWSCredentials Provider Chain")
  @Placement(order = 6)
  @Optional
  boolean tryDefaultAWSCredentialsProviderChain;

  @Optional
  @Parameter
  @DisplayName("Queue Name")
  @Placement(order = 7)
  private String defaultQueueName;

  /**
   * The queue Url
   */
  @Optional
  @Parameter
  @Placement(order = 8)
  @DisplayName("Queue URL")
  private String url;

  /**
   * The region endpoint
   */
  @Optional
  @Parameter
  @Placement(order = 9)
  @DisplayName("Region Endpoint")
  private RegionEndpoint region;

  @Override
  protected void setClientBuilder() {
    this.clientBuilder = new SQSClientBuilder();
  }

  @Override
  protected String getConfigRegion() {
    // Calls value() on region without checking it, so the optional region must be set before this
    // is called.
    return this.region.value();
  }

  @Override
  protected String getDefaultRegion() {
    return RegionEndpoint.USEAST1.value();
  }

  /**
   * Besides storing the URL, pushes it to the builder; the cast holds because setClientBuilder
   * assigns an SQSClientBuilder.
   */
  public void setUrl(String queueUrl) {
    this.url = queueUrl;
    ((SQSClientBuilder) clientBuilder).setUrl(queueUrl);
  }

  public String getUrl() {
    return this.url;
  }

  public RegionEndpoint getRegion() {
    return region;
  }

  public void setRegion(RegionEndpoint region) {
    // A null region throws at the next line, after the field has already been set to null.
    this.region = region;
    this.clientBuilder.setConfigRegion(region.getRegion());
  }

  public String getDefaultQueueName() {
    return defaultQueueName;
  }

  /**
   * Mirrors the name into the builder in the same way as setUrl.
   */
  public void setDefaultQueueName(String defaultQueueName) {
    this.defaultQueueName = defaultQueueName;
    ((SQSClientBuilder) clientBuilder).setDefaultQueueName(defaultQueueName);
  }

  public String getAccessKey() {
    return accessKey;
  }

  /**
   * The access and secret keys are only stored here and are not forwarded to clientBuilder, unlike
   * URL, region and queue name.
   */
  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public boolean isTryDefaultAWSCredentialsProviderChain() {
    return tryDefaultAWSCredentialsProviderChain;
  }

  public void setTryDefaultAWSCredentialsProviderChain(boolean tryDefaultAWSCredentialsProviderChain) {
    this.tryDefaultAWSCredentialsProviderChain = tryDefaultAWSCredentialsProviderChain;
  }

}
