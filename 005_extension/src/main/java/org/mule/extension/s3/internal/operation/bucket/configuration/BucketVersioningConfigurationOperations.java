/*
 * Reads and sets a bucket's versioning state, mapping between the SDK's status string and the
 * connector's VersioningStatus enum. On read, the SDK text is upper-cased and used to look up an
 * enum constant. On write, the enum's toString() result is placed in a new SDK configuration and
 * sent in a request for the bucket.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;

import org.mule.extension.s3.api.model.VersioningStatus;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.operation.S3Operations;
import org.mule.extension.s3.internal.provider.S3Client;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;

/**
 * Operations of the S3 Connector relating to Bucket Versioning Configuration
 *
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketVersioningConfigurationOperations extends S3Operations {

  /**
   * Gets the versioning configuration state of an S3 bucket.
   */
  public VersioningStatus getBucketVersioningConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                                           String bucketName) {
    // valueOf needs the upper-cased status to match a VersioningStatus constant name exactly. For
    // example, "Enabled" becomes "ENABLED" before the lookup. Any text with no matching constant
    // makes valueOf throw IllegalArgumentException.
    return VersioningStatus.valueOf(getSyncClient(client)
        .getBucketVersioningConfiguration(bucketName)
        .getStatus()
        .toUpperCase());
  }

  /**
   * Sets the versioning configuration state of an S3 bucket.
   */
  public void setBucketVersioningConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                               String bucketName, @Content VersioningStatus versioningStatus) {
    // The SDK receives whatever versioningStatus.toString() returns, so that text must be a status
    // the service recognises. The configuration is wrapped in a request together with bucketName.
    getSyncClient(client).setBucketVersioningConfiguration(new SetBucketVersioningConfigurationRequest(
                                                                                                       bucketName,
                                                                                                       new BucketVersioningConfiguration()
                                                                                                           .withStatus(versioningStatus.toString())));
  }
}
