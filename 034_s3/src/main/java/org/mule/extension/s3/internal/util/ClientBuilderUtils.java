/*
 * Static helpers that adjust AWS client builders before they are built: one optionally forces
 * global bucket access on an S3 builder, the other gives an S3 builder and an SQS async builder
 * one endpoint and signing region.
 */
package org.mule.extension.s3.internal.util;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;

public class ClientBuilderUtils {

  private ClientBuilderUtils() {

  }

  public static void configureGlobalBucketAccess(AmazonS3ClientBuilder clientBuilder, boolean isForceGlobalBucketAccessEnabled) {
    if (isForceGlobalBucketAccessEnabled) {
      clientBuilder.enableForceGlobalBucketAccess();
    }
  }

  public static void setEndpointConfiguration(AmazonS3ClientBuilder clientBuilder, AmazonSQSAsyncClientBuilder asyncClientBuilder,
                                              String serviceEndpoint, String signingRegion) {
    // A single configuration instance goes to both builders, so S3 and SQS calls share one
    // endpoint and signing region.
    AwsClientBuilder.EndpointConfiguration endpointConfiguration =
        new AwsClientBuilder.EndpointConfiguration(serviceEndpoint, signingRegion);
    clientBuilder.setEndpointConfiguration(endpointConfiguration);
    asyncClientBuilder.setEndpointConfiguration(endpointConfiguration);
  }
}
