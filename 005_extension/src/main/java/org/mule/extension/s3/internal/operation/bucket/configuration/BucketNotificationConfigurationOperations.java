package org.mule.extension.s3.internal.operation.bucket.configuration;

import java.util.Map;

import org.mule.extension.s3.api.model.TopicConfiguration;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.datasense.BucketNotificationCategory;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.operation.S3ModelFactory;
import org.mule.extension.s3.internal.operation.S3Operations;
import org.mule.extension.s3.internal.provider.S3Client;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;

/**
 * Operations of the extension relating to Bucket Notification Configuration
 *
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketNotificationConfigurationOperations extends S3Operations {

  /**
   * Gets the bucket notification configuration for an S3 bucket.
   *
   * The configuration is associated to all the SNS topics that have been defined for that bucket.
   */
  @OutputResolver(output = BucketNotificationCategory.class)
  public Map<String, TopicConfiguration> getBucketNotificationConfiguration(@Config S3Configuration config,
                                                                            @Connection S3Client client,
                                                                            String bucketName) {
    // The SDK configuration is turned into a map of TopicConfiguration keyed by String.
    // BucketNotificationCategory describes both this output and the input of the set operation, so
    // a result read here has the shape the set operation expects.
    return S3ModelFactory.wrapBucketNotification(getSyncClient(client).getBucketNotificationConfiguration(bucketName));
  }

  /**
   * Sets the bucket notification configuration for an S3 bucket.
   *
   * The parameter is a map of {@link TopicConfiguration} entries.
   */
  public void setBucketNotificationConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                                 String bucketName,
                                                 @Content @TypeResolver(BucketNotificationCategory.class) Map<String, TopicConfiguration> topicConfigurations) {
    // The whole map is converted into one SDK notification configuration and sent for the bucket
    // in a single call.
    getSyncClient(client).setBucketNotificationConfiguration(bucketName,
                                                             S3ModelFactory.unwrapBucketNotification(topicConfigurations));
  }

}
