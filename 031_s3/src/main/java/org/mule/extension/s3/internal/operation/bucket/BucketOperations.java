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
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.display.Text;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Operation container for Bucket Operations.
 */
@Throws(S3ErrorTypeProvider.class)
public class BucketOperations extends S3Operations<BucketService> {

    public BucketOperations() {
        // The BucketServiceImpl constructor is passed as a reference and not called here, so the
        // superclass decides when the service is created.
        super(BucketServiceImpl::new);
    }

    /**
     * Creates a new S3 bucket.
     *
     * @param region     The location constraint to be passed in the body of the request to create the bucket.
     * @param bucketName The name of new bucket to create.
     * @return Bucket created.
     */
    public Bucket createBucket(@Config S3Configuration config,
                               @Connection S3Connection connection,
                               String bucketName,
                               @Optional(defaultValue = "US_STANDARD") Region region,
                               @DisplayName("Canned ACL") @Optional(
                                   defaultValue = "PRIVATE") CannedAccessControlList acl) {

        // region defaults to US_STANDARD and acl to PRIVATE, so neither reaches the service as
        // null. The lambda's arguments after the service follow the withParam order.
        return newExecutionBuilder(config, connection)
            .execute((BucketService service, String name, Region location, CannedAccessControlList cannedAcl) -> service
                .createBucket(name, location, cannedAcl))
            .withParam(bucketName)
            .withParam(region)
            .withParam(acl);

    }

    /**
     * Permanently delete a bucket using its name, optionally forcing to do so even if its not empty.
     *
     *
     * @param bucketName The name of the bucket to delete.
     *
     * @param force      Optional true if the bucket must be deleted even if it is not empty, false if operation should fail in
     *                   such scenario.
     */

    public void deleteBucket(@Config S3Configuration config,
                             @Connection S3Connection connection,
                             String bucketName,
                             @Summary("Optional true if the bucket must be deleted even if it is not empty, false if operation should fail in such scenario.") @Optional(
                                 defaultValue = "false") boolean force) {

        // force is a primitive that defaults to false and is boxed into the Boolean argument, so
        // it is never null. With false, deleting a non-empty bucket is meant to fail rather than
        // remove its contents.
        newExecutionBuilder(config, connection)
            .execute((BucketService service, String name, Boolean forced) -> service.deleteBucket(name, forced))
            .withParam(bucketName)
            .withParam(force);

    }

    /**
     * Lists all buckets owned by the authenticated sender of the request.
     *
     *
     * @param region Region used to filter the buckets.
     *
     * @return List of {@link Bucket}.
     */

    public List<Bucket> listBuckets(@Config S3Configuration config,
                                    @Connection S3Connection connection,
                                    @Optional Region region) {

        // region is optional without a default, so it is null when omitted. The service receives
        // that null as the filter value.
        return newExecutionBuilder(config, connection)
            .execute((BucketService service, Region targetRegion) -> service.listBuckets(targetRegion))
            .withParam(region);

    }

    /**
     * Returns the location of the bucket.
     *
     *
     * @param bucketName The name of the bucket for which to retrieve the location.
     *
     * @return String region of bucket location.
     *
     */
    @MediaType("text/plain")
    public String getBucketLocation(@Config S3Configuration config,
                                    @Connection S3Connection connection,
                                    String bucketName) {

        return newExecutionBuilder(config, connection)
            .execute((BucketService service, String name) -> service.getBucketLocation(name))
            .withParam(bucketName);

    }

    /**
     * Returns the policy of a specified Amazon S3 bucket.
     *
     *
     * @param bucketName The name of the bucket.
     *
     * @return A String representation of the bucket policy.
     */
    @MediaType("text/plain")
    public String getBucketPolicy(@Config S3Configuration config,
                                  @Connection S3Connection connection,
                                  String bucketName) {

        // The policy is returned as text/plain, so callers get the policy document as a string
        // rather than a parsed structure.
        return newExecutionBuilder(config, connection)
            .execute((BucketService service, String name) -> service.getBucketPolicy(name))
            .withParam(bucketName);

    }

    /**
     * Deletes the policy of bucket.
     *
     * @param bucketName The name of the bucket.
     */

    public void deleteBucketPolicy(@Config S3Configuration config,
                                   @Connection S3Connection connection,
                                   String bucketName) {

        newExecutionBuilder(config, connection)
            .execute((BucketService service, String name) -> service.deleteBucketPolicy(name))
            .withParam(bucketName);

    }

    /**
     * Sets a policy to a specific Amazon S3 bucket.
     *
     * @param policyText The policy text of the target bucket to set the policy.
     * @param bucketName The name of the bucket.
     */

    public void setBucketPolicy(@Config S3Configuration config,
                                @Connection S3Connection connection,
                                String bucketName,
                                @Content @Text String policyText) {

        // policyText is taken from the message payload and shown as multi-line text. It is handed
        // to the service as given, with no parsing or checking here.
        newExecutionBuilder(config, connection)
            .execute((BucketService service, String name, String text) -> service.setBucketPolicy(name, text))
            .withParam(bucketName)
            .withParam(policyText);

    }

    /**
     * Gets the access control list (ACL) for an Amazon S3 bucket in Amazon S3.
     *
     * @param bucketName The name of the bucket for which to retrieve the ACL.
     *
     * @return The list of {@link Grant} for the requested bucket, with its {@link AccessControlListAttributes}.
     */

    public Result<List<Grant>, AccessControlListAttributes> getBucketAcl(@Config S3Configuration config,
                                                                         @Connection S3Connection connection,
                                                                         String bucketName) {
        // The service's Result is returned unchanged. The grant list becomes the output, and the
        // AccessControlListAttributes travel as its attributes.
        return newExecutionBuilder(config, connection)
            .execute((BucketService service, String name) -> service.getBucketAcl(name))
            .withParam(bucketName);

    }

    /**
     * Sets the access control list (ACL) for an Amazon S3 bucket.
     *
     * @param bucketName The name of the bucket for which to set the ACL.
     */

    public void setBucketAcl(@Config S3Configuration config,
                             @Connection S3Connection connection,
                             String bucketName,
                             Owner owner,
                             @Content List<Grant> grants) {

        // The grants come from the payload while owner is a separate parameter. Both reach the
        // service in the same call, so the owner and the grant list are set together.
        newExecutionBuilder(config, connection)
            .execute((BucketService service, String name, Owner ownerValue, List<Grant> grantList) -> service
                .setBucketAcl(name, ownerValue, grantList))
            .withParam(bucketName)
            .withParam(owner)
            .withParam(grants);

    }
}
