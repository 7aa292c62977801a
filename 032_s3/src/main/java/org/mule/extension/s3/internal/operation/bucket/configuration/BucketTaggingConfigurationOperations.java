/*
 * Exposes get, set and delete operations for a bucket's tags, carried as a list of
 * string-to-string maps. Each method creates an execution builder from the S3Operations superclass
 * and passes a lambda that calls the matching BucketService method. Parameters are bound with
 * withParam in the lambda's order. The setter reads its list from the payload, and the getter
 * hands back whatever list the service produces.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import java.util.List;
import java.util.Map;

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
 * S3ErrorTypeProvider is the declared error type source for the tagging operations.
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketTaggingConfigurationOperations extends S3Operations<BucketService> {

  public BucketTaggingConfigurationOperations() {
    // Passes a BucketServiceImpl constructor reference so that the lambdas below receive a
    // BucketService.
    super(BucketServiceImpl::new);
  }

  /**
   * Retrieves the tag set associated with the bucket.
   */
  public List<Map<String, String>> getBucketTaggingConfiguration(@Config S3Configuration config,
                                                                 @Connection S3Connection connection,
                                                                 String bucketName) {

    // The nested generic witness List<Map<String, String>> must be written out in full because
    // Java will not infer it through the chained calls. The service's list is returned unchanged.
    return this.<List<Map<String, String>>>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.getBucketTaggingConfiguration(name))
        .withParam(bucketName);
  }

  /**
   * Sets the tags for a bucket.
   */
  public void setBucketTaggingConfiguration(@Config S3Configuration config,
                                            @Connection S3Connection connection,
                                            String bucketName,
                                            @Content List<Map<String, String>> tagSets) {

    // tagSets is @Content, so by default it is read from the payload. Each element is a
    // String-to-String map, and the list is forwarded whole as the lambda's tags argument.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, List<Map<String, String>> tags) -> service
            .setBucketTaggingConfiguration(name, tags))
        .withParam(bucketName)
        .withParam(tagSets);
  }

  /**
   * Deletes the tags associated with a bucket.
   */
  public void deleteBucketTaggingConfiguration(@Config S3Configuration config,
                                               @Connection S3Connection connection,
                                               String bucketName) {

    // Only the bucket name is forwarded, and no result is returned to the flow.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.deleteBucketTaggingConfiguration(name))
        .withParam(bucketName);
  }

}
