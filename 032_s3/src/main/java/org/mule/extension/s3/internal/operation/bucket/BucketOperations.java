/*
 * Exposes bucket-level S3 operations to Mule flows: creating, listing, locating and deleting
 * buckets, and reading or writing their policy and access control list. Each public method
 * receives the injected configuration and connection and obtains an execution builder from the
 * S3Operations superclass. It hands that builder a lambda that forwards the arguments to the
 * matching BucketService method. The argument values are attached with chained withParam calls, in
 * the same order the lambda declares them after its leading BucketService parameter. The class
 * declares no fields of its own.
 */
package org.mule.extension.s3.internal.operation.bucket;

import java.util.List;

import org.mule.extension.s3.api.attributes.AccessControlListAttributes;
import org.mule.extension.s3.api.model.Bucket;
import org.mule.extension.s3.api.model.CannedAccessControlList;
import org.mule.extension.s3.api.model.Grant;
import org.mule.extension.s3.api.model.Owner;
import org.mule.extension.s3.api.model.Region;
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
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Text;
import org.mule.runtime.extension.api.runtime.operation.Result;

@Throws(S3ErrorTypeProvider.class)
public class BucketOperations extends S3Operations<BucketService> {

  /**
   * The class is typed on BucketService, and each operation lambda receives a BucketService as its
   * first argument.
   */
  public BucketOperations() {
    // Passes a constructor reference to BucketServiceImpl rather than an instance, so the
    // superclass decides when a service object is created.
    super(BucketServiceImpl::new);
  }

  /**
   * Creates a new bucket
   */
  public Bucket createBucket(@Config S3Configuration config,
                             @Connection S3Connection connection,
                             String bucketName,
                             @Optional(defaultValue = "US_STANDARD") Region region,
                             @DisplayName("Canned ACL") @Optional(defaultValue = "PRIVATE") CannedAccessControlList acl) {

    // When the flow omits them, the SDK fills region with US_STANDARD and acl with PRIVATE before
    // this code runs. The explicit <Bucket> type witness is needed because Java does not infer a
    // generic method's type argument through the receiver of a call chain. The three withParam
    // calls follow the lambda's name, region, acl order.
    return this.<Bucket>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, Region regionValue, CannedAccessControlList aclValue) -> service
            .createBucket(name, regionValue, aclValue))
        .withParam(bucketName)
        .withParam(region)
        .withParam(acl);
  }

  /**
   * Removes a bucket and optionally all its contents
   */
  public void deleteBucket(@Config S3Configuration config,
                           @Connection S3Connection connection,
                           String bucketName,
                           @Optional(defaultValue = "false") boolean force) {

    // The primitive force flag is autoboxed to Boolean to match the lambda's parameter type and is
    // false unless the flow sets it. No type witness is given because the void operation does not
    // use a result.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, Boolean forceValue) -> service.deleteBucket(name, forceValue))
        .withParam(bucketName)
        .withParam(force);
  }

  /**
   * Get all existing buckets on the S3 account and is in the region specified.
   */
  public List<Bucket> listBuckets(@Config S3Configuration config,
                                  @Connection S3Connection connection,
                                  @Optional Region region) {

    // Region is @Optional without a default, so the SDK supplies null when the flow leaves it out.
    // That null is forwarded unchanged to listBuckets, and how it is treated is up to the service.
    return this.<List<Bucket>>newExecutionBuilder(config, connection)
        .execute((BucketService service, Region regionValue) -> service.listBuckets(regionValue))
        .withParam(region);
  }

  /**
   * Provides the location (Region) of a bucket.
   */
  @MediaType("text/plain")
  public String getBucketLocation(@Config S3Configuration config,
                                  @Connection S3Connection connection,
                                  String bucketName) {

    // The @MediaType text/plain on the method marks the returned String as plain text; the
    // service's location string is returned as is.
    return this.<String>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.getBucketLocation(name))
        .withParam(bucketName);
  }

  /**
   * Returns the policy for the bucket.
   */
  @MediaType("text/plain")
  public String getBucketPolicy(@Config S3Configuration config,
                                @Connection S3Connection connection,
                                String bucketName) {

    // Same pattern as getBucketLocation: the policy text from the service becomes the operation's
    // plain-text output without change.
    return this.<String>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.getBucketPolicy(name))
        .withParam(bucketName);
  }

  /**
   * Deletes the bucket policy for the bucket.
   */
  public void deleteBucketPolicy(@Config S3Configuration config,
                                 @Connection S3Connection connection,
                                 String bucketName) {

    // Only the bucket name is forwarded, and the void operation returns nothing to the flow.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.deleteBucketPolicy(name))
        .withParam(bucketName);
  }

  /**
   * Sets the policy for a specific bucket.
   */
  public void setBucketPolicy(@Config S3Configuration config,
                              @Connection S3Connection connection,
                              String bucketName,
                              @Content @Text String policyText) {
    // policyText is marked @Content, so by default it is taken from the message payload, and @Text
    // presents it as multi-line text. It reaches the service as a String with no parsing here.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, String policy) -> service.setBucketPolicy(name, policy))
        .withParam(bucketName)
        .withParam(policyText);
  }

  /**
   * Gets the access control list (ACL) for a bucket.
   */
  public Result<List<Grant>, AccessControlListAttributes> getBucketAcl(@Config S3Configuration config,
                                                                       @Connection S3Connection connection,
                                                                       String bucketName) {

    // The operation returns a Mule Result whose output is the grant list and whose attributes are
    // an AccessControlListAttributes, so the flow gets the grants as payload with the attributes
    // alongside. The long type witness is required for the same inference reason as in
    // createBucket.
    return this.<Result<List<Grant>, AccessControlListAttributes>>newExecutionBuilder(config, connection)
        .execute((BucketService service, String name) -> service.getBucketAcl(name))
        .withParam(bucketName);
  }

  /**
   * Sets the access control list (ACL) permissions for a bucket.
   */
  public void setBucketAcl(@Config S3Configuration config,
                           @Connection S3Connection connection,
                           String bucketName,
                           Owner owner,
                           @Content List<Grant> grants) {

    // Grants come from the payload by default through @Content, while owner is a separate
    // parameter. The withParam order, bucketName then owner then grants, matches the lambda's
    // argument order.
    newExecutionBuilder(config, connection)
        .execute((BucketService service, String name, Owner ownerValue, List<Grant> grantList) -> service
            .setBucketAcl(name, ownerValue, grantList))
        .withParam(bucketName)
        .withParam(owner)
        .withParam(grants);
  }

}
