/*
 * Exposes operations to read and write a bucket's notification configuration as a map from String
 * keys to TopicConfiguration values. Both methods run through the superclass's execution builder
 * with a lambda calling the matching BucketService method. BucketNotificationCategory is used both
 * as the output metadata resolver of the getter and as the type resolver of the setter's content,
 * so the two operations describe the map through the same category.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import java.util.Map;

import org.mule.extension.s3.api.model.TopicConfiguration;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.datasense.BucketNotificationCategory;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.operation.S3Operations;
import org.mule.extension.s3.internal.service.bucket.BucketService;
import org.mule.extension.s3.internal.service.bucket.BucketServiceImpl;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;

/**
 * S3ErrorTypeProvider declares the error types for both notification operations.
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketNotificationConfigurationOperations extends S3Operations<BucketService> {

  public BucketNotificationConfigurationOperations() {
    // Same BucketServiceImpl constructor reference as the other bucket operation classes.
    super(BucketServiceImpl::new);
  }

  /**
   * Return the notification configuration of a bucket.
   */
  @OutputResolver(output = BucketNotificationCategory.class)
  public Map<String, TopicConfiguration> getBucketNotificationConfiguration(@Config S3Configuration config,
                                                                            @Connection S3Connection connection,
                                                                            String bucketName) {

    // The map from the service is returned as is. The Mule SDK @OutputResolver on the method lets
    // BucketNotificationCategory describe its type for design-time metadata, and the long type
    // witness is needed for inference through the chain.
    return this.<Map<String, TopicConfiguration>>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.getBucketNotificationConfiguration(name))
        .withParam(bucketName);
  }

  /**
   * Enables notifications of specified events for a bucket.
   */
  public void setBucketNotificationConfiguration(@Config S3Configuration config,
                                                 @Connection S3Connection connection,
                                                 String bucketName,
                                                 @Content @TypeResolver(BucketNotificationCategory.class) Map<String, TopicConfiguration> topicConfigurations) {

    // topicConfigurations comes from the payload by default because of @Content, and its
    // @TypeResolver uses the same category as the getter's output. The map is bound to the
    // lambda's topics argument after the bucket name.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, Map<String, TopicConfiguration> topics) -> service
            .setBucketNotificationConfiguration(name, topics))
        .withParam(bucketName)
        .withParam(topicConfigurations);
  }

}
