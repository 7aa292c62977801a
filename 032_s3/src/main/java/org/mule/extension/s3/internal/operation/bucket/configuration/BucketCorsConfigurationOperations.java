/*
 * Exposes get, set and delete operations for a bucket's CORS rules. Each method wraps one
 * BucketService call in the superclass's execution builder, passing the bucket name and, for the
 * setter, a rule list taken from the payload.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import java.util.List;

import org.mule.extension.s3.api.model.CORSRule;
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
 * Declares S3ErrorTypeProvider as the error type source, as the other bucket operation classes do.
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketCorsConfigurationOperations extends S3Operations<BucketService> {

  public BucketCorsConfigurationOperations() {
    // Uses the same BucketServiceImpl constructor reference as the other bucket operation classes,
    // so CORS calls go through the same BucketService interface.
    super(BucketServiceImpl::new);
  }

  /**
   * Gets the CORS configuration for the bucket.
   */
  public List<CORSRule> getBucketCorsConfiguration(@Config S3Configuration config,
                                                   @Connection S3Connection connection,
                                                   String bucketName) {

    // The rules come back as a list of CORSRule objects with no change here. The type witness is
    // needed because Java cannot infer the builder's type argument through the chained calls.
    return this.<List<CORSRule>>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.getBucketCorsConfiguration(name))
        .withParam(bucketName);
  }

  /**
   * Sets the CORS configuration for a bucket.
   */
  public void setBucketCorsConfiguration(@Config S3Configuration config,
                                         @Connection S3Connection connection,
                                         String bucketName,
                                         @Content List<CORSRule> rules) {

    // The rule list is the operation's @Content, so by default it is read from the payload. It is
    // forwarded whole as the second lambda argument after the bucket name.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, List<CORSRule> ruleList) -> service
            .setBucketCorsConfiguration(name, ruleList))
        .withParam(bucketName)
        .withParam(rules);
  }

  /**
   * Deletes the CORS configuration information set for the bucket.
   */
  public void deleteBucketCorsConfiguration(@Config S3Configuration config,
                                            @Connection S3Connection connection,
                                            String bucketName) {

    // Only the bucket name is passed, and nothing is returned to the flow.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.deleteBucketCorsConfiguration(name))
        .withParam(bucketName);
  }

}
