/*
 * Builds S3 connections through the assume-role parent provider, with an optional endpoint
 * override for S3-compatible storage. The storage URL is a Mule parameter that is read when the
 * client builders are configured. If it is set, it is paired with the common region into one
 * endpoint shared by the S3 client and the SQS async client. Otherwise the parent's region setup
 * runs unchanged.
 */
package org.mule.extension.s3.internal.connection.provider;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;

import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Alias sets the name this connection type has in Mule configuration, here role.
 */
@Alias("role")
public class AssumeRoleConnectionProvider extends ParentAssumeRoleConnectionProvider<S3Connection> {

  /**
   * S3 compatible storage URL
   */
  @Parameter
  @DisplayName("S3 Compatible Storage URL")
  @Optional
  @Placement(tab = "Advanced")
  @Summary("The URL to connect to in case an S3 compatible storage is used. If blank, the default AWS S3 one will be used.")
  @Example("https://{s3-compatible-storage-host-name}:{port}")
  private String storageUrl;

  public String getStorageUrl() {
    return storageUrl;
  }

  public void setStorageUrl(String storageUrl) {
    this.storageUrl = storageUrl;
  }

  /**
   * S3Connection::new is handed to the parent constructor as the function that creates the
   * connection objects.
   */
  public AssumeRoleConnectionProvider() {
    super(S3Connection::new);
  }

  /**
   * Configures the region of the underlying client end point.
   */
  @Override
  protected void configureRegionProperty(AmazonS3ClientBuilder clientBuilder,
                                         AmazonSQSAsyncClientBuilder asyncClientBuilder) {
    // The branch turns only on a null check; the region from the common parameters becomes the
    // endpoint's signing region.
    if (getStorageUrl() != null) {
      AwsClientBuilder.EndpointConfiguration endpointConfiguration =
          new AwsClientBuilder.EndpointConfiguration(getStorageUrl(), getCommonParameters().getRegion());
      clientBuilder.setEndpointConfiguration(endpointConfiguration);
      // Both builders get the same endpoint, so the S3 and SQS clients target one host.
      asyncClientBuilder.setEndpointConfiguration(endpointConfiguration);
    } else {
      // With no storage URL, region handling is left entirely to the parent.
      super.configureRegionProperty(clientBuilder, asyncClientBuilder);
    }
  }
}
