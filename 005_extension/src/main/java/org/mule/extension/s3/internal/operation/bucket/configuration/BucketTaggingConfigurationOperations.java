/*
 * Reads, replaces and deletes a bucket's tag sets, representing each SDK TagSet as a plain
 * string-to-string map so that no connector model type is needed. Reading flattens the SDK
 * configuration into a list of maps. Writing rebuilds one TagSet per map, keeping the list order.
 */
package org.mule.extension.s3.internal.operation.bucket.configuration;

import com.amazonaws.services.s3.model.BucketTaggingConfiguration;
import com.amazonaws.services.s3.model.TagSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.operation.S3Operations;
import org.mule.extension.s3.internal.provider.S3Client;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;

/**
 * Operations of the S3 Connector relating to Bucket Tagging Configuration
 *
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketTaggingConfigurationOperations extends S3Operations {

  /**
   * Gets the BucketTaggingConfiguration information for the bucket.
   */
  public List<Map<String, String>> getBucketTaggingConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                                                 String bucketName) {
    // A null configuration becomes an empty list before streaming, so this never returns null.
    // Otherwise each TagSet becomes its getAllTags map. For example, tag sets {env=prod} and
    // {team=ops} give a list of two one-entry maps.
    return Optional.ofNullable(getSyncClient(client).getBucketTaggingConfiguration(bucketName))
        .map(BucketTaggingConfiguration::getAllTagSets)
        .orElseGet(ArrayList::new)
        .stream()
        .map(TagSet::getAllTags)
        .collect(Collectors.toList());
  }

  /**
   * Sets the BucketTaggingConfiguration for the bucket.
   */
  public void setBucketTaggingConfiguration(@Config S3Configuration config, @Connection S3Client client,
                                            String bucketName, @Content List<Map<String, String>> tagSets) {
    // Each map goes to the TagSet constructor, producing one set per list element in the same
    // order. tagSets must be non-null because it is streamed directly, and an empty list yields a
    // configuration with no tag sets.
    getSyncClient(client).setBucketTaggingConfiguration(
                                                   bucketName,
                                                   new BucketTaggingConfiguration(tagSets.stream()
                                                       .map(TagSet::new)
                                                       .collect(Collectors.toList())));
  }

  /**
   * Deletes the <code>BucketTaggingConfiguration</code> for the specified bucket.
   */
  public void deleteBucketTaggingConfiguration(@Config S3Configuration config, @Connection S3Client client, String bucketName) {
    // Removes the tagging configuration as a whole rather than individual tags or tag sets.
    getSyncClient(client).deleteBucketTaggingConfiguration(bucketName);
  }

}
