package org.mule.extension.s3.internal.operation.bucket.configuration;

import org.apache.commons.lang.Validate;
import org.mule.extension.s3.api.model.BucketWebsiteConfiguration;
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
 * Operations of the S3 Connector relating to the Website Configuration of buckets
 *
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketWebsiteConfigurationOperations extends S3Operations {

  /**
   * Gets the website configuration for an S3 bucket. The configuration is only associated with buckets that have been set up for
   * static website hosting.
   */
  public BucketWebsiteConfiguration getBucketWebsiteConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                                                  String bucketName) {
    // The SDK type shares its simple name with the connector model, so it is written fully
    // qualified. The value is handed to the factory as returned.
    com.amazonaws.services.s3.model.BucketWebsiteConfiguration configuration =
        getSyncClient(client).getBucketWebsiteConfiguration(bucketName);
    return S3ModelFactory.wrapBucketWebsiteConfiguration(configuration);
  }

  /**
   * Deletes the specified bucket's website configuration, configured for static website hosting.
   */
  public void deleteBucketWebsiteConfiguration(@Config S3Configuration config, @Connection S3Client client, String bucketName) {
    getSyncClient(client).deleteBucketWebsiteConfiguration(bucketName);
  }

  /**
   * Enables a bucket's website configuration, configured for static website hosting.
   */
  public void setBucketWebsiteConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                            String bucketName,
                                            @Content BucketWebsiteConfiguration bucketWebsiteConfiguration) {
    // A null configuration fails here with IllegalArgumentException before any request is sent.
    Validate.notNull(bucketWebsiteConfiguration,
                     "The BucketWebsiteConfiguration parameter must be specified when setting a bucket's website configuration");
    // The connector model is converted back into the SDK type, which mirrors the wrap step used by
    // the get operation.
    getSyncClient(client).setBucketWebsiteConfiguration(bucketName,
                                                        S3ModelFactory.unwrapBucketWebsiteConfiguration(bucketWebsiteConfiguration));
  }


}
