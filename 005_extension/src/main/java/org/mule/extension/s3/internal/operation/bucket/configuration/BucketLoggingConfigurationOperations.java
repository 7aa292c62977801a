/*
 * Reads and writes a bucket's access-logging settings, translating between the connector's
 * BucketLoggingConfiguration and the SDK class with the same simple name. Because of that name
 * clash, the SDK type is always written fully qualified. Only the destination bucket name and the
 * log file prefix are copied in each direction.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import com.amazonaws.services.s3.model.SetBucketLoggingConfigurationRequest;

import org.mule.extension.s3.api.model.BucketLoggingConfiguration;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.operation.S3Operations;
import org.mule.extension.s3.internal.provider.S3Client;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;

/**
 * Operations of the S3 Connector relating to the Logging Configuration of buckets
 *
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketLoggingConfigurationOperations extends S3Operations {

  /**
   * Gets the logging configuration for an S3 bucket.
   */
  public BucketLoggingConfiguration getBucketLoggingConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                                                  String bucketName) {
    // The SDK class is named in full because the imported BucketLoggingConfiguration is the
    // connector's own model.
    com.amazonaws.services.s3.model.BucketLoggingConfiguration conf =
        getSyncClient(client).getBucketLoggingConfiguration(bucketName);
    // A new connector object is filled in and returned in place of the SDK object, so the
    // operation's output uses only the connector's model.
    BucketLoggingConfiguration bucketLoggingConfiguration = new BucketLoggingConfiguration();
    // Both fields are copied unchanged. For example, a destination of "logs-bucket" and a prefix
    // of "access/" come back exactly as stored.
    bucketLoggingConfiguration.setDestinationBucketName(conf.getDestinationBucketName());
    bucketLoggingConfiguration.setLogFilePrefix(conf.getLogFilePrefix());
    return bucketLoggingConfiguration;
  }


  /**
   * Sets the logging configuration for an S3 bucket.
   */
  public void setBucketLoggingConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                            String bucketName,
                                            @Content BucketLoggingConfiguration bucketLoggingConfiguration) {
    // The two model fields are passed to the SDK constructor as destination bucket first, then
    // prefix. The resulting configuration is wrapped in a request bound to bucketName, the bucket
    // whose access is being logged.
    getSyncClient(client).setBucketLoggingConfiguration(new SetBucketLoggingConfigurationRequest(bucketName,
                                                                                                 new com.amazonaws.services.s3.model.BucketLoggingConfiguration(bucketLoggingConfiguration
                                                                                                     .getDestinationBucketName(),
                                                                                                                                                                bucketLoggingConfiguration
                                                                                                                                                                    .getLogFilePrefix())));
  }
}
