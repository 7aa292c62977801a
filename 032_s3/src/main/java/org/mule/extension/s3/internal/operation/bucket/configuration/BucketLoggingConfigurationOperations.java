/*
 * Exposes operations that read and write a bucket's logging settings as a single
 * BucketLoggingConfiguration object. Both methods obtain an execution builder from the
 * S3Operations superclass and pass a lambda that forwards to the matching BucketService method.
 * The bucket name and, for the setter, the configuration are attached with withParam in the
 * lambda's order.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import org.mule.extension.s3.api.model.BucketLoggingConfiguration;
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
 * The error types for both logging operations come from S3ErrorTypeProvider.
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketLoggingConfigurationOperations extends S3Operations<BucketService> {

  public BucketLoggingConfigurationOperations() {
    // A constructor reference rather than an instance goes to the superclass, matching the other
    // bucket operation classes.
    super(BucketServiceImpl::new);
  }

  /**
   * Gets the logging status of a bucket.
   *
   * @param bucketName the name of the existing bucket.
   */
  public BucketLoggingConfiguration getBucketLoggingConfiguration(@Config S3Configuration config,
                                                                  @Connection S3Connection connection,
                                                                  String bucketName) {

    // Returns the service's BucketLoggingConfiguration unchanged. The type witness is needed
    // because the return type cannot flow back through the chained execute and withParam calls.
    return this.<BucketLoggingConfiguration>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.getBucketLoggingConfiguration(name))
        .withParam(bucketName);
  }

  /**
   * Sets logging parameters for a bucket.
   */
  public void setBucketLoggingConfiguration(@Config S3Configuration config,
                                            @Connection S3Connection connection,
                                            String bucketName,
                                            @Content BucketLoggingConfiguration bucketLoggingConfiguration) {

    // The configuration object is the @Content parameter, taken from the payload by default. It is
    // forwarded as the second lambda argument after the bucket name.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, BucketLoggingConfiguration loggingConfiguration) -> service
            .setBucketLoggingConfiguration(name, loggingConfiguration))
        .withParam(bucketName)
        .withParam(bucketLoggingConfiguration);
  }

}
