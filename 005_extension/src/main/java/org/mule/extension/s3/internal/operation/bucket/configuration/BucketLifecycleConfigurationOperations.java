package org.mule.extension.s3.internal.operation.bucket.configuration;

import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.mule.extension.s3.api.model.BLCRule;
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
 * Operations of the S3 Connector relating to the Lifecycle Configuration of buckets
 *
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketLifecycleConfigurationOperations extends S3Operations {

  /**
   * Returns the lifecycle configuration information set on the bucket. If
   * LifecycleConfiguration has not been set on the bucket then empty list returned.
   */
  public List<BLCRule> getBucketLifecycleConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                                       String bucketName) {
    BucketLifecycleConfiguration bucketLifecycleConfiguration =
        getSyncClient(client).getBucketLifecycleConfiguration(bucketName);
    // A missing configuration and one with no rules are treated alike. Both return the shared
    // immutable empty list, so callers must not add to the result.
    if (bucketLifecycleConfiguration == null || bucketLifecycleConfiguration.getRules().isEmpty()) {
      return Collections.emptyList();
    } else {
      return S3ModelFactory.wrapBucketLifecycleRules(bucketLifecycleConfiguration.getRules());
    }
  }

  /**
   * Sets the LifecycleConfiguration for the bucket, overwriting the existing
   * LifecycleConfiguration already associated with the bucket.
   */
  public void setBucketLifecycleConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                              String bucketName,
                                              @Content List<BLCRule> lifecycleConfigurationRules) {
    // A null or empty rule list is rejected with IllegalArgumentException before any request is
    // made, so an empty configuration is never sent. Clearing the configuration is done by the
    // delete operation instead.
    Validate.notEmpty(lifecycleConfigurationRules,
                      "The LifecycleConfiguration Rules parameter must be specified when setting a bucket's lifeycle");
    List<BucketLifecycleConfiguration.Rule> blcRules =
        S3ModelFactory.unwrapBucketLifecycleConfigurationRules(lifecycleConfigurationRules);
    // The new configuration holds only the given rules. Sending it overwrites whatever lifecycle
    // configuration the bucket had before.
    BucketLifecycleConfiguration bucketLifecycleConfiguration = new BucketLifecycleConfiguration().withRules(blcRules);

    getSyncClient(client).setBucketLifecycleConfiguration(bucketName, bucketLifecycleConfiguration);
  }

  /**
   * Permanently removes the LifecycleConfiguration from the specified bucket.
   */
  public void deleteBucketLifecycleConfiguration(@Config S3Configuration config, @Connection S3Client client, String bucketName) {
    getSyncClient(client).deleteBucketLifecycleConfiguration(bucketName);
  }
}
