/*
 * Exposes operations that read and set a bucket's versioning state as a VersioningStatus value.
 * Both methods obtain an execution builder from the S3Operations superclass and give it a lambda
 * that calls the matching BucketService method. The bucket name and, for the setter, the status
 * are attached with withParam in the lambda's argument order.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import org.mule.extension.s3.api.model.VersioningStatus;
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
 * S3ErrorTypeProvider declares the error types for both versioning operations.
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketVersioningConfigurationOperations extends S3Operations<BucketService> {

  public BucketVersioningConfigurationOperations() {
    // Same BucketServiceImpl constructor reference as the other bucket operation classes.
    super(BucketServiceImpl::new);
  }

  /**
   * Gets the version status of a bucket.
   */
  public VersioningStatus getBucketVersioningConfiguration(@Config S3Configuration config,
                                                           @Connection S3Connection connection,
                                                           String bucketName) {

    // The VersioningStatus witness lets the builder's result be returned directly as the operation
    // output.
    return this.<VersioningStatus>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.getBucketVersioningConfiguration(name))
        .withParam(bucketName);
  }

  /**
   * Sets the status of version support for a bucket.
   */
  public void setBucketVersioningConfiguration(@Config S3Configuration config,
                                               @Connection S3Connection connection,
                                               String bucketName,
                                               @Content VersioningStatus versioningStatus) {

    // The status is the @Content parameter, so by default it comes from the payload. It is bound
    // to the lambda's status argument after the bucket name.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, VersioningStatus status) -> service
            .setBucketVersioningConfiguration(name, status))
        .withParam(bucketName)
        .withParam(versioningStatus);
  }
}
