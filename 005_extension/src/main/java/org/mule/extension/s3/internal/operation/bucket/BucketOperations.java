/*
 * Groups bucket-level operations: create, delete, list, location lookup, policy get/set/delete and
 * ACL get/set. Each method calls the sync client from getSyncClient and converts SDK results
 * through S3ModelFactory. A forced delete first empties the bucket by walking every page of object
 * and version listings. Listing by region filters client-side using one location lookup per
 * bucket.
 */
package org.mule.extension.s3.internal.operation.bucket;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.VersionListing;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.s3.api.attributes.AccessControlListAttributes;
import org.mule.extension.s3.api.model.Bucket;
import org.mule.extension.s3.api.model.CannedAccessControlList;
import org.mule.extension.s3.api.model.Grant;
import org.mule.extension.s3.api.model.Owner;
import org.mule.extension.s3.api.model.Region;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.operation.S3ModelFactory;
import org.mule.extension.s3.internal.operation.S3Operations;
import org.mule.extension.s3.internal.provider.S3Client;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Text;
import org.mule.runtime.extension.api.runtime.operation.Result;

@Throws(S3ErrorTypeProvider.class)
public class BucketOperations extends S3Operations {

  /**
   * Compared against region.name() in listBuckets; it matches the default value of createBucket's
   * region parameter.
   */
  private final String REGION_DEFAULT = "US_STANDARD";

  public Bucket createBucket(@Config S3Configuration config,
                             @Connection S3Client client,
                             String bucketName,
                             @Optional(defaultValue = "US_STANDARD") Region region,
                             @DisplayName("Canned ACL") @Optional(
                                 defaultValue = "PRIVATE") CannedAccessControlList acl) {
    // US_STANDARD is sent as a null region, which the SDK treats as the default US region; other
    // regions send their toString text. The ACL is mapped to the SDK enum by constant name.
    return S3ModelFactory.wrapBucket(getSyncClient(client).createBucket(new CreateBucketRequest(bucketName,
                                                                                 region.equals(Region.US_STANDARD) ? null
                                                                                     : region.toString())
        .withCannedAcl(com.amazonaws.services.s3.model.CannedAccessControlList.valueOf(acl.toString()))));
  }

  public void deleteBucket(@Config S3Configuration config, @Connection S3Client connection, String bucketName,
                           @Optional(defaultValue = "false") boolean force) {
    AmazonS3Client client = getSyncClient(connection);
    // S3 refuses to delete a non-empty bucket, so force removes every current object key, then
    // every stored version, before the bucket is deleted.
    if (force) {
      delete(client, client.listObjects(bucketName));
      delete(client, client.listVersions(new ListVersionsRequest().withBucketName(bucketName)));
    }
    client.deleteBucket(bucketName);
  }

  /**
   * Deletes the keys on this page, then fetches and recurses into the next batch while the listing
   * is truncated; recursion adds one stack frame per page, e.g. 5,000 keys at 1,000 per page gives
   * five levels.
   */
  private void delete(AmazonS3Client client, ObjectListing listing) {
    listing.getObjectSummaries()
        .stream()
        .map(S3ObjectSummary::getKey)
        .forEach(key -> client.deleteObject(listing.getBucketName(), key));
    java.util.Optional.of(listing)
        .filter(ObjectListing::isTruncated)
        .map(client::listNextBatchOfObjects)
        .ifPresent(next -> delete(client, next));
  }

  /**
   * Same paging walk for versions, deleting each version by its ID so that versions are removed
   * permanently rather than hidden behind delete markers.
   */
  private void delete(AmazonS3Client client, VersionListing listing) {
    listing.getVersionSummaries()
        .stream()
        .forEach(summary -> client.deleteVersion(listing.getBucketName(), summary.getKey(), summary.getVersionId()));
    java.util.Optional.of(listing)
        .filter(VersionListing::isTruncated)
        .map(client::listNextBatchOfVersions)
        .ifPresent(next -> delete(client, next));
  }

  /**
   * Aggregates the buckets owned by the authenticated sender of the request.
   */
  public List<Bucket> listBuckets(@Config S3Configuration config, @Connection S3Client client, @Optional Region region) {
    List<Bucket> bucketList = new ArrayList<>();
    if (region == null) {
      List<com.amazonaws.services.s3.model.Bucket> buckets = getSyncClient(client).listBuckets();
      for (com.amazonaws.services.s3.model.Bucket bucket : buckets) {
        bucketList.add(S3ModelFactory.wrapBucket(bucket));
      }
    } else {
      // Region.valueOf(region.name()) yields the same constant, so this is simply region's
      // toString text.
      String amazonsRegionName = Region.valueOf(region.name()).toString();
      // "US" is the token for the default region, matching the fallback used when a bucket's
      // location comes back null below. For example, asking for US_STANDARD keeps buckets whose
      // location is "US" or null.
      if (amazonsRegionName == null || region.name().equals(REGION_DEFAULT)) {
        amazonsRegionName = "US";
      }
      // Every bucket is fetched and then filtered here, with one getBucketLocation request per
      // bucket, so the cost grows with the number of buckets owned.
      List<com.amazonaws.services.s3.model.Bucket> buckets = getSyncClient(client).listBuckets();
      for (com.amazonaws.services.s3.model.Bucket bucket : buckets) {
        if (amazonsRegionName
            .equals(java.util.Optional.ofNullable(getBucketLocation(config, client, bucket.getName())).orElse("US"))) {
          bucketList.add(S3ModelFactory.wrapBucket(bucket));
        }
      }
    }
    return bucketList;
  }

  @MediaType("text/plain")
  public String getBucketLocation(@Config S3Configuration config,
                                  @Connection S3Client client,
                                  String bucketName) {
    // Returns the location string exactly as the SDK reports it, with no mapping to the Region
    // enum.
    return getSyncClient(client).getBucketLocation(bucketName);
  }

  @MediaType("text/plain")
  public String getBucketPolicy(@Config S3Configuration config,
                                @Connection S3Client client,
                                String bucketName) {
    return getSyncClient(client).getBucketPolicy(bucketName).getPolicyText();
  }

  public void deleteBucketPolicy(@Config S3Configuration config,
                                 @Connection S3Client client,
                                 String bucketName) {
    getSyncClient(client).deleteBucketPolicy(bucketName);
  }

  public void setBucketPolicy(@Config S3Configuration config,
                              @Connection S3Client client,
                              String bucketName,
                              @Content @Text String policyText) {
    // The policy text is sent as given; S3 validates it and rejects malformed policies.
    getSyncClient(client).setBucketPolicy(bucketName, policyText);
  }

  /**
   * Gets the Access Control List (ACL) for a given bucket.
   */
  public Result<List<Grant>, AccessControlListAttributes> getBucketAcl(@Config S3Configuration config,
                                                                        @Connection S3Client client,
                                                                        String bucketName) {
    // The SDK ACL is converted into a Result whose payload is the grant list and whose attributes
    // are built by S3ModelFactory.
    return S3ModelFactory.wrapAccessControlList(getSyncClient(client).getBucketAcl(bucketName));
  }

  /**
   * Sets the Access Control List (ACL) associated with an Amazon S3 bucket with a set of grants and an owner.
   */
  public void setBucketAcl(@Config S3Configuration config,
                           @Connection S3Client client,
                           String bucketName,
                           Owner owner,
                           @Content List<Grant> grants) {
    // The owner and grants are combined into one SDK AccessControlList, which replaces the
    // bucket's whole existing ACL rather than adding to it.
    getSyncClient(client).setBucketAcl(bucketName, S3ModelFactory.unwrapAccessControlList(owner, grants));
  }

}
