/*
 * Declares the bucket-level operations of the S3 connector in the connector's own model types:
 * creating, listing and deleting buckets, and reading, writing or removing a bucket's policy, ACL,
 * CORS, lifecycle, logging, notification, tagging, versioning and website settings. Every
 * operation after creation is addressed by bucket name alone. Most settings come as get, set and
 * delete methods; ACL, logging, notification and versioning have only get and set. Extending
 * S3Service lets an implementation be used wherever that service type is expected.
 */
package org.mule.extension.s3.internal.service.bucket;

import java.util.List;
import java.util.Map;

import org.mule.extension.s3.api.attributes.AccessControlListAttributes;
import org.mule.extension.s3.api.model.BLCRule;
import org.mule.extension.s3.api.model.Bucket;
import org.mule.extension.s3.api.model.BucketLoggingConfiguration;
import org.mule.extension.s3.api.model.BucketWebsiteConfiguration;
import org.mule.extension.s3.api.model.CORSRule;
import org.mule.extension.s3.api.model.CannedAccessControlList;
import org.mule.extension.s3.api.model.Grant;
import org.mule.extension.s3.api.model.Owner;
import org.mule.extension.s3.api.model.Region;
import org.mule.extension.s3.api.model.TopicConfiguration;
import org.mule.extension.s3.api.model.VersioningStatus;
import org.mule.extension.s3.internal.service.S3Service;
import org.mule.runtime.extension.api.runtime.operation.Result;

public interface BucketService extends S3Service {


  Bucket createBucket(String bucketName, Region region, CannedAccessControlList acl);

  /**
   * When force is true, the implementation below first removes every object and every listed
   * version, so a non-empty bucket can still be deleted.
   */
  void deleteBucket(String bucketName, boolean force);

  /**
   * In the implementation below, a null region returns every bucket of the account, and any other
   * region filters them by location.
   */
  List<Bucket> listBuckets(Region region);

  String getBucketLocation(String bucketName);

  String getBucketPolicy(String bucketName);

  void deleteBucketPolicy(String bucketName);

  void setBucketPolicy(String bucketName, String policyText);

  /**
   * Grants come back as the result output, with the rest of the ACL carried as attributes.
   */
  Result<List<Grant>, AccessControlListAttributes> getBucketAcl(String bucketName);

  void setBucketAcl(String bucketName, Owner owner, List<Grant> grants);

  List<CORSRule> getBucketCorsConfiguration(String bucketName);

  void setBucketCorsConfiguration(String bucketName, List<CORSRule> rule);

  void deleteBucketCorsConfiguration(String bucketName);
  
  List<BLCRule> getBucketLifecycleConfiguration(String bucketName);

  void setBucketLifecycleConfiguration(String bucketName, List<BLCRule> lifecycleConfigurationRules);

  void deleteBucketLifecycleConfiguration(String bucketName);
  
  BucketLoggingConfiguration getBucketLoggingConfiguration(String bucketName);

  void setBucketLoggingConfiguration(String bucketName, BucketLoggingConfiguration bucketLoggingConfiguration);

  Map<String, TopicConfiguration> getBucketNotificationConfiguration(String bucketName);

  void setBucketNotificationConfiguration(String bucketName, Map<String, TopicConfiguration> topicConfigurations);

  List<Map<String, String>> getBucketTaggingConfiguration(String bucketName);

  /**
   * Each map is one tag set of tag key to tag value, and the list replaces the bucket's whole
   * tagging configuration.
   */
  void setBucketTaggingConfiguration(String bucketName, List<Map<String, String>> tagSets);

  void deleteBucketTaggingConfiguration(String bucketName);

  VersioningStatus getBucketVersioningConfiguration(String bucketName);

  void setBucketVersioningConfiguration(String bucketName, VersioningStatus versioningStatus);

  BucketWebsiteConfiguration getBucketWebsiteConfiguration(String bucketName);
  
  void deleteBucketWebsiteConfiguration(String bucketName);

  void setBucketWebsiteConfiguration(String bucketName, BucketWebsiteConfiguration bucketWebsiteConfiguration);

}
