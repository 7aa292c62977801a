/*
 * Exposes get, set and delete operations for a bucket's static website settings, held as a
 * BucketWebsiteConfiguration. Each method uses the S3Operations superclass's execution builder
 * with a lambda that forwards to the matching BucketService method. The bucket name, plus the
 * configuration for the setter, is attached with withParam in the order the lambda declares.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import org.mule.extension.s3.api.model.BucketWebsiteConfiguration;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.operation.S3Operations;
import org.mule.extension.s3.internal.service.bucket.BucketService;
import org.mule.extension.s3.internal.service.bucket.BucketServiceImpl;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;

/**
 * S3ErrorTypeProvider is the declared error type source for the website operations.
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketWebsiteConfigurationOperations extends S3Operations<BucketService> {

  public BucketWebsiteConfigurationOperations() {
    // Passes a BucketServiceImpl constructor reference; the lambdas receive the service typed as
    // BucketService.
    super(BucketServiceImpl::new);
  }

  /**
   * Reads the website configuration of the named bucket and returns the service's object as the
   * operation output.
   */
  public BucketWebsiteConfiguration getBucketWebsiteConfiguration(@Config S3Configuration config,
                                                                  @Connection S3Connection connection,
                                                                  String bucketName) {

    // The type witness fixes the builder's result type, which Java cannot infer from the return
    // statement through the chained calls.
    return this.<BucketWebsiteConfiguration>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.getBucketWebsiteConfiguration(name))
        .withParam(bucketName);
  }

  /**
   * Removes the website configuration of the named bucket and returns nothing to the flow.
   */
  public void deleteBucketWebsiteConfiguration(@Config S3Configuration config,
                                               @Connection S3Connection connection,
                                               String bucketName) {

    // Only the bucket name is bound, matching the lambda's single argument after the service.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.deleteBucketWebsiteConfiguration(name))
        .withParam(bucketName);
  }

  /**
   * Applies a new website configuration to the named bucket and returns nothing to the flow.
   */
  public void setBucketWebsiteConfiguration(@Config S3Configuration config,
                                            @Connection S3Connection connection,
                                            String bucketName,
                                            @Content BucketWebsiteConfiguration bucketWebsiteConfiguration) {

    // bucketWebsiteConfiguration is marked @Content, so it defaults to the payload. It is
    // forwarded as the lambda's second argument after the bucket name.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, BucketWebsiteConfiguration websiteConfiguration) -> service
            .setBucketWebsiteConfiguration(name, websiteConfiguration))
        .withParam(bucketName)
        .withParam(bucketWebsiteConfiguration);
  }

}
