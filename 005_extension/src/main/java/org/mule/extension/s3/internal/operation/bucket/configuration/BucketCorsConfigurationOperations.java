/*
 * Reads, replaces and deletes a bucket's CORS rules as connector operations, each routed through
 * the client returned by getSyncClient. Reads and writes use S3ModelFactory to convert rules in
 * opposite directions: SDK rules become connector CORSRule objects on the way out, and CORSRule
 * objects become SDK rules on the way in.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import com.amazonaws.services.s3.model.BucketCrossOriginConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mule.extension.s3.api.model.CORSRule;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.operation.S3ModelFactory;
import org.mule.extension.s3.internal.operation.S3Operations;
import org.mule.extension.s3.internal.provider.S3Client;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;

/**
 * Operations of the S3 Connector relating the Cross Origin Configuration information of buckets
 *
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketCorsConfigurationOperations extends S3Operations {

  /**
   * Gets the CORS configuration for a bucket.
   */
  public List<CORSRule> getBucketCorsConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                                   String bucketName) {
    // A null configuration, or one whose getRules yields null, drops through both map steps to a
    // new empty ArrayList. Callers therefore get an empty list rather than null when no CORS rules
    // are read.
    return Optional.ofNullable(getSyncClient(client).getBucketCrossOriginConfiguration(bucketName))
        .map(BucketCrossOriginConfiguration::getRules)
        .map(S3ModelFactory::wrapBucketCrossOriginConfigurationRules)
        .orElseGet(ArrayList::new);
  }

  /**
   * Sets the CORS configuration for a bucket.
   */
  public void setBucketCorsConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                         String bucketName, @Content List<CORSRule> rules) {

    // S3ModelFactory turns each connector CORSRule into the SDK's rule type, and the resulting
    // configuration carries those converted rules.
    BucketCrossOriginConfiguration bcco =
        new BucketCrossOriginConfiguration(S3ModelFactory.unwrapBucketCrossOriginConfigurationRules(rules));

    // The whole rule list is sent in a single call rather than being merged here with the bucket's
    // existing rules.
    getSyncClient(client).setBucketCrossOriginConfiguration(bucketName, bcco);
  }

  /**
   * Deletes the CORS configuration information set for the bucket.
   */
  public void deleteBucketCorsConfiguration(@Config S3Configuration config, @Connection S3Client client, String bucketName) {
    // Removes the bucket's CORS configuration as a whole; no rule list is needed.
    getSyncClient(client).deleteBucketCrossOriginConfiguration(bucketName);
  }
}
