/*
 * Exposes get, set and delete operations for a bucket's lifecycle rules, held as a list of BLCRule
 * objects. Every method builds an execution through the S3Operations superclass and supplies a
 * lambda that calls the matching BucketService method. The lambda's parameters after the service
 * are bound in order by withParam. The setter takes its rules from the payload, while the getter
 * returns the service's list as the operation output.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import java.util.List;

import org.mule.extension.s3.api.model.BLCRule;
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
 * S3ErrorTypeProvider supplies the declared error types for all three lifecycle operations.
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketLifecycleConfigurationOperations extends S3Operations<BucketService> {

  public BucketLifecycleConfigurationOperations() {
    // Gives the superclass a BucketServiceImpl constructor reference; the lambdas below receive
    // the resulting service typed as BucketService.
    super(BucketServiceImpl::new);
  }

  /**
   * Retrieves the lifecycle configuration for the bucket.
   */
  public List<BLCRule> getBucketLifecycleConfiguration(@Config S3Configuration config,
                                                       @Connection S3Connection connection,
                                                       String bucketName) {

    // The List<BLCRule> witness fixes the builder's result type so the service's rule list can be
    // returned directly as the operation output.
    return this.<List<BLCRule>>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.getBucketLifecycleConfiguration(name))
        .withParam(bucketName);
  }

  /**
   * Sets the lifecycle configuration for a bucket.
   */
  public void setBucketLifecycleConfiguration(@Config S3Configuration config,
                                              @Connection S3Connection connection,
                                              String bucketName,
                                              @Content List<BLCRule> lifecycleConfigurationRules) {

    // lifecycleConfigurationRules is the @Content parameter, so it defaults to the payload. It is
    // bound to the lambda's ruleList after the bucket name, and the whole list is passed in one
    // call.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, List<BLCRule> ruleList) -> service
            .setBucketLifecycleConfiguration(name, ruleList))
        .withParam(bucketName)
        .withParam(lifecycleConfigurationRules);
  }

  /**
   * Deletes the lifecycle configuration from the specified bucket.
   */
  public void deleteBucketLifecycleConfiguration(@Config S3Configuration config,
                                                 @Connection S3Connection connection,
                                                 String bucketName) {

    // Deletion needs only the bucket name; being void, the operation ignores any builder result.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.deleteBucketLifecycleConfiguration(name))
        .withParam(bucketName);
  }

}
