/*
 * Adds the S3-specific parameters to the shared AWS settings: a connection limit, an S3-compatible
 * storage URL, credentials and a flag for the default credentials provider chain. It supplies an
 * S3ClientBuilder as the shared builder. Its connection-limit and storage-URL setters forward into
 * that builder through a cast, while the credential setters only store their values. The default
 * region is us-east-1.
 */
package org.mule.extension.s3.api.parameters;

import com.amazonaws.services.s3.AmazonS3Client;

import org.mule.extension.aws.commons.CommonParameters;
import org.mule.extension.s3.internal.provider.S3ClientBuilder;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Amazon AWS configuration and commonly shared configuration attributes like region, api keys, etc.
 *
 */
public class S3CommonParameters extends CommonParameters<AmazonS3Client> {

  /**
   * Defaults to 50 and sits between the two inherited timeouts on the Advanced tab (orders 1 and
   * 3).
   */
  @Parameter
  @Optional(defaultValue = "50")
  @DisplayName("Max Connections")
  @Placement(tab = "Advanced", order = 2)
  private Integer maxConnections;

  @Parameter
  @Optional
  @DisplayName("S3 Compatible Storage URL")
  @Placement(tab = "Advanced", order = 4)
  private String storageUrl;

  /**
   * Access and secret keys have no Optional annotation, so both are required parameters; they are
   * only kept here and are not pushed into the builder.
   */
  @Parameter
  @DisplayName("Access Key")
  @Placement(order = 4)
  private String accessKey;

  @Parameter
  @DisplayName("Secret Key")
  @Placement(order = 5)
  private String secretKey;

  /**
   * A primitive boolean, so it reads false when the parameter is left out.
   */
  @Parameter
  @DisplayName("Try Default AWSCredentials Provider Chain")
  @Placement(order = 6)
  @Optional
  private boolean tryDefaultAWSCredentialsProviderChain;

  public Integer getMaxConnections() {
    return maxConnections;
  }

  /**
   * The cast relies on setClientBuilder having created an S3ClientBuilder; a subclass that
   * installed another builder type would get a ClassCastException here.
   */
  public void setMaxConnections(Integer maxConnections) {
    this.maxConnections = maxConnections;
    ((S3ClientBuilder)clientBuilder).setMaxConnections(maxConnections);
  }

  public String getStorageUrl() {
    return storageUrl;
  }

  public void setStorageUrl(String storageUrl) {
    this.storageUrl = storageUrl;
    ((S3ClientBuilder)clientBuilder).setStorageUrl(storageUrl);
  }

  @Override
  protected String getDefaultRegion() {
    return "us-east-1";
  }

  @Override
  protected void setClientBuilder() {
    this.clientBuilder = new S3ClientBuilder();
  }

  public String getAccessKey() {
    return accessKey;
  }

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

  public void setTryDefaultAWSCredentialsProviderChain(boolean tryDefaultAWSCredentialsProviderChain) 
  {
    this.tryDefaultAWSCredentialsProviderChain = tryDefaultAWSCredentialsProviderChain;
  }

}
