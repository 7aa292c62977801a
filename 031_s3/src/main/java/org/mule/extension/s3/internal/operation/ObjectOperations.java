package org.mule.extension.s3.internal.operation;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.mule.extension.s3.api.attributes.AccessControlListAttributes;
import org.mule.extension.s3.api.attributes.S3ObjectAttributes;
import org.mule.extension.s3.api.group.ObjectMetadataParameterGroup;
import org.mule.extension.s3.api.model.CannedAccessControlList;
import org.mule.extension.s3.api.model.EncodingType;
import org.mule.extension.s3.api.model.Grant;
import org.mule.extension.s3.api.model.HttpMethod;
import org.mule.extension.s3.api.model.KeyVersion;
import org.mule.extension.s3.api.model.ObjectResult;
import org.mule.extension.s3.api.model.Owner;
import org.mule.extension.s3.api.model.S3ObjectSummary;
import org.mule.extension.s3.api.model.S3VersionSummary;
import org.mule.extension.s3.api.model.SSEAlgorithm;
import org.mule.extension.s3.api.model.StorageClass;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.service.ObjectIdentifier;
import org.mule.extension.s3.internal.service.ObjectService;
import org.mule.extension.s3.internal.service.ObjectServiceImpl;
import org.mule.extension.s3.internal.service.VersionedObjectIdentifier;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Contains all operation related to S3 objects
 *
 */
@Throws({ S3ErrorTypeProvider.class })
public class ObjectOperations extends S3Operations<ObjectService> {

  // ObjectServiceImpl::new is given to S3Operations as the source of the ObjectService instances.
  // Every method reference passed to execute below is resolved against that service.
  public ObjectOperations() {
    super(ObjectServiceImpl::new);
  }

  /**
   * Adds a new S3 object to S3.
   *
   * @param objectContent The content of an object to be created as an input stream.
   * @param objectMetadata Additional information about the object being created.
   * @param acl The {@link CannedAccessControlList} to be set the resource being uploaded.
   * @param kmsMasterKey (Optional) AWS KMS Key.
   * @return The {@link ObjectResult} of the response from adding the new object.
   */
  public ObjectResult createObject(@Config S3Configuration config, @Connection S3Connection connection,
                                   String bucketName, String key,
                                   @Summary("The content to be uploaded to S3, capable of creating a {@link PutObjectRequest}.") @Content InputStream objectContent,
                                   @Summary("The additional information about the new object being created, such as content type, content encoding, user metadata, etc.") @ParameterGroup(name = "Metadata") ObjectMetadataParameterGroup objectMetadata,
                                   @DisplayName("Canned ACL") @Optional(defaultValue = "PRIVATE") CannedAccessControlList acl,
                                   @Optional String kmsMasterKey) {
    // bucketName and key travel together as one ObjectIdentifier, not as two strings. acl is
    // PRIVATE when not set, but kmsMasterKey has no default and may be null. objectContent is the
    // @Content stream and is forwarded as is; this method neither reads nor closes it.
    return newExecutionBuilder(config, connection)
        .execute(ObjectService::createObject)
        .withParam(new ObjectIdentifier(bucketName, key))
        .withParam(objectContent)
        .withParam(objectMetadata)
        .withParam(acl)
        .withParam(kmsMasterKey);
  }


  /**
   * Deletes the indicated key from the bucket.
   */
  public void deleteObject(@Config S3Configuration config, @Connection S3Connection connection, String bucketName, String key,
                           @Optional String versionId) {

    // versionId is optional and may be null. It is packed with bucket and key into a
    // VersionedObjectIdentifier so that one argument carries the whole target. This operation
    // returns nothing, so the caller gets no confirmation beyond the absence of an error.
    newExecutionBuilder(config, connection)
        .execute(ObjectService::deleteObject)
        .withParam(new VersionedObjectIdentifier(bucketName, key, versionId));
  }

  /**
   * Deletes this list of keys. This can be useful for bulk deletes.
   */
  public void deleteObjects(@Config S3Configuration config, @Connection S3Connection connection,
                            String bucketName, List<KeyVersion> keys) {
    // The bucket name is passed bare instead of as an ObjectIdentifier because keys names many
    // objects in that one bucket. Each KeyVersion entry carries its own key and optional version.
    // The list is forwarded exactly as received, empty or not.
    newExecutionBuilder(config, connection)
        .execute(ObjectService::deleteObjects)
        .withParam(bucketName)
        .withParam(keys);
  }

  /**
   * Returns paginated list of keys, filtered by inclusion of the prefix, marker, delimited, etc
   */
  public PagingProvider<S3Connection, S3ObjectSummary> listObjects(String bucketName,
                                                                   @Optional String prefix,
                                                                   @Summary("Where in the bucket to begin listing. The list will only include keys that occur lexicographically after the marker") @Optional String marker,
                                                                   @Summary("Causes keys that contain the same string between a prefix and the first occurrence of the delimiter to be rolled up into a single result element. These rolled-up keys are not returned elsewhere in the response. The most commonly used delimiter is \"/\", which simulates a hierarchical organization similar to a file system directory structure") @Optional String delimiter,
                                                                   @Summary("The maximum number of keys to include in the response. If maxKeys is not specified, Amazon S3 will limit the number of results in the response.") @Optional Integer maxKeys,
                                                                   @Optional(defaultValue = "NOT_ENCODED") EncodingType encodingType) {
    // listObjects declares no @Config or @Connection parameter, so null is passed for both. The
    // result is a PagingProvider, and in the Mule SDK a PagingProvider is handed an S3Connection
    // each time a page is requested. The connection comes from there, not from this builder.
    return newExecutionBuilder(null, null)
        .execute(ObjectService::listObjects)
        .withParam(bucketName)
        .withParam(prefix)
        .withParam(marker)
        .withParam(delimiter)
        .withParam(maxKeys)
        .withParam(encodingType);
  }

  /**
   * Replaces the current storage class of the indicated object with the one specified.
   *
   * @param config a {@link S3Configuration} instance
   * @param connection a {@link S3Connection} instance
   * @param bucketName a {@link String} representing a bucket name
   * @param key a {@link String} representing an object name
   * @param storageClass a {@link StorageClass} instance, defaults to {@link StorageClass#STANDARD}
   */
  public void setObjectStorageClass(@Config S3Configuration config, @Connection S3Connection connection, String bucketName, String key,
                                    @Content @Optional(defaultValue = "STANDARD") StorageClass storageClass) {
    // storageClass is the @Content input and defaults to STANDARD, so calling this without a value
    // sets the object back to STANDARD. No version id is taken here, only bucket and key.
    newExecutionBuilder(config, connection)
        .execute(ObjectService::setObjectStorageClass)
        .withParam(new ObjectIdentifier(bucketName, key))
        .withParam(storageClass);
  }

  /**
   * Modifies the indicated object's Access Control List.
   */
  public void setObjectAcl(@Config S3Configuration config, @Connection S3Connection connection, String bucketName, String key,
                           @Optional String versionId, Owner owner, @Content List<Grant> grants) {
    // owner and grants are required, while versionId may be null to address the latest version.
    // grants is the @Content input and is forwarded as the whole list.
    newExecutionBuilder(config, connection)
        .execute(ObjectService::setObjectAcl)
        .withParam(new VersionedObjectIdentifier(bucketName, key, versionId))
        .withParam(owner)
        .withParam(grants);
  }

  /**
   * Creates a pre-signed URL to access an Amazon S3 resource.
   */
  @MediaType("text/plain")
  public String createObjectPresignedUri(@Config S3Configuration config, @Connection S3Connection connection, String bucketName,
                                         String key,
                                         @Summary("The expiration date at which point the new pre-signed URL will no longer be accepted by Amazon S3.") @Optional LocalDateTime expiration,
                                         @DisplayName("Content MD5") @Optional String contentMd5,
                                         @Optional String contentType,
                                         @Optional(defaultValue = "PUT") HttpMethod method,
                                         @Optional SSEAlgorithm sseS3Encryption) {
    // method defaults to PUT when unset, so a URL for reading has to ask for GET explicitly.
    // expiration, contentMd5, contentType and sseS3Encryption are all optional and may reach the
    // service as null.
    return newExecutionBuilder(config, connection)
        .execute(ObjectService::createObjectPresignedUri)
        .withParam(new ObjectIdentifier(bucketName, key))
        .withParam(expiration)
        .withParam(contentMd5)
        .withParam(contentType)
        .withParam(method)
        .withParam(sseS3Encryption);
  }

  /**
   * Copies a source S3 object to a destination S3 object. If destination bucket is not provided, copy operation is restricted to source bucket.
   *
   * @param sourceBucketName represents the source bucket name.
   * @param sourceKey represents the source object key name.
   * @param sourceVersionId represents the source object version ID, if versioning is enabled. Null can be used to specify the latest version or if versioning
   * is not used.
   *
   * @param destinationBucketName represents the destination bucket name. By default sourceBucketName value is used.
   * @param destinationKey represents the destination object key name.
   * @param destinationAcl The {@link CannedAccessControlList} to be set to the destination object being copied.
   * @param destinationStorageClass represents the {@link StorageClass} for the destination object, defaults to
   * {@link StorageClass#STANDARD}.
   * @param destinationUserMetadata is the user metadata specified here that overrides these copied from the source object, if specified. If null or
   * unspecified, user metadata is always copied from source object.
   * @param modifiedSince a {@link LocalDateTime} instance to be used as a constrain so only requests made later than this date are
   * successful, otherwise no copy is performed.
   * @param unmodifiedSince a {@link LocalDateTime} instance to be used as a constrain so only requests made before this date are
   * successful, otherwise no copy is performed.
   * @return {@link ObjectResult} instance which represents the response of the copy operation.
   */

  public ObjectResult copyObject(@Config S3Configuration config, @Connection S3Connection connection,
                                 @Placement(order = 1) String sourceBucketName,
                                 @Placement(order = 2) String sourceKey,
                                 @Placement(order = 3) @Summary("The specific version of the source object to copy, if versioning is enabled. Left unspecified if the latest version is desired, or versioning is not enabled.") @Optional String sourceVersionId,
                                 @Placement(order = 4) @Summary("The destination object's bucket. If none provided, a local copy is performed, that is, it is copied within the same bucket.") @Optional String destinationBucketName,
                                 @Placement(order = 5) String destinationKey,
                                 @Placement(order = 6) @DisplayName("Canned ACL") @Optional(defaultValue = "PRIVATE") CannedAccessControlList destinationAcl,
                                 @Placement(order = 7) @Summary("One of {@link StorageClass} enumerated values, defaults to {@link StorageClass#STANDARD}") @Optional(defaultValue = "STANDARD") StorageClass destinationStorageClass,
                                 @Placement(order = 8) @Summary("The new metadata of the destination object, that if specified, overrides that copied from the source object") @Optional @NullSafe Map<String, String> destinationUserMetadata,
                                 @Placement(order = 9) @Summary("The modified constraint that restricts this request to executing only if the object has been modified after the specified date. This constraint is specified but does not match, no copy is performed") @Optional LocalDateTime modifiedSince,
                                 @Placement(order = 10) @Summary("The unmodified constraint that restricts this request to executing only if the object has not been modified after this date. This constraint is specified but does not match, no copy is performed") @Optional LocalDateTime unmodifiedSince,
                                 @Placement(order = 11) @Optional String encryption,
                                 @Placement(order = 12) @Optional String contentType) {
    // destinationBucketName is optional and reaches ObjectIdentifier unchanged, possibly null.
    // Nothing here substitutes sourceBucketName, so any same-bucket fallback happens further down.
    // destinationUserMetadata is @NullSafe, so an unset value arrives as an empty map, not null.
    // The source keeps its optional versionId in a VersionedObjectIdentifier, while the
    // destination has no version and uses a plain ObjectIdentifier.
    return newExecutionBuilder(config, connection)
        .execute(ObjectService::copyObject)
        .withParam(new VersionedObjectIdentifier(sourceBucketName, sourceKey, sourceVersionId))
        .withParam(new ObjectIdentifier(destinationBucketName, destinationKey))
        .withParam(destinationAcl)
        .withParam(destinationStorageClass)
        .withParam(destinationUserMetadata)
        .withParam(modifiedSince)
        .withParam(unmodifiedSince)
        .withParam(encryption)
        .withParam(contentType);
  }

  /**
   * Gets the indicated object. An InputStream containing the object's contents can be retrieved from the response, if either the
   * modified or unmodified conditions hold.
   *
   */
  @MediaType(value = "application/octet-stream", strict = false)
  public Result<InputStream, S3ObjectAttributes> getObject(@Config S3Configuration config, @Connection S3Connection connection,
                                                           String bucketName,
                                                           String key,
                                                           @Summary("The specific version of the object to get its contents, if versioning is enabled. Left unspecified if the latest version is desired, or versioning is not enabled.") @Optional String versionId,
                                                           @Summary("The modified constraint that restricts this request to executing only if the object has been modified after the specified date.") @Optional LocalDateTime modifiedSince,
                                                           @Summary("The unmodified constraint that restricts this request to executing only if the object has not been modified after this date.") @Optional LocalDateTime unmodifiedSince) {
    // A null versionId selects the latest version, or the only one when versioning is off.
    // modifiedSince and unmodifiedSince are optional and may be null, which leaves that condition
    // unset. The octet-stream media type is declared with strict = false, so a flow may override
    // the output media type.
    return newExecutionBuilder(config, connection)
        .execute(ObjectService::getObject)
        .withParam(new VersionedObjectIdentifier(bucketName, key, versionId))
        .withParam(modifiedSince)
        .withParam(unmodifiedSince);
  }

  /**
   * Gets the metadata for the indicated object without actually fetching the object itself.
   */
  public ObjectMetadataParameterGroup getObjectMetadata(@Config S3Configuration config, @Connection S3Connection connection,
                                                        String bucketName, String key,
                                                        @Summary("The specific version of the object to get its contents, if versioning is enabled. Left unspecified if the latest version is desired, or versioning is not enabled.") @Optional String versionId) {
    // Only the identifier is passed; a null versionId refers to the latest version. The result
    // reuses ObjectMetadataParameterGroup, the same type createObject takes as its metadata input.
    return newExecutionBuilder(config, connection)
        .execute(ObjectService::getObjectMetadata)
        .withParam(new VersionedObjectIdentifier(bucketName, key, versionId));
  }

  /**
   * Returns the current access control list for the indicated object.
   */
  public Result<List<Grant>, AccessControlListAttributes> getObjectAcl(@Config S3Configuration config,
                                                                       @Connection S3Connection connection, String bucketName,
                                                                       String key, @Optional String versionId) {
    // The identifier carries an optional versionId, null for the latest version. The grants come
    // back as the Result payload and AccessControlListAttributes as its attributes.
    return newExecutionBuilder(config, connection)
        .execute(ObjectService::getObjectAcl)
        .withParam(new VersionedObjectIdentifier(bucketName, key, versionId));
  }


  /**
   * Lists the versions of the objects stored in the indicated S3 bucket.
   */
  public PagingProvider<S3Connection, S3VersionSummary> listVersions(String bucketName,
                                                                     @Summary("Optional parameter restricting the response to keys which begin with the specified prefix. You can use prefixes to separate a bucket into different sets of keys in a way similar to how a file system uses folders.") @Optional String prefix,
                                                                     @Summary("Where in the sorted list of all versions in the specified bucket to begin returning results. Results are always ordered first lexicographically (i.e. alphabetically) and then from most recent version to least recent version. If a keyMarker is used without a versionIdMarker, results begin immediately after that") @Optional String keyMarker,
                                                                     @Summary("Where in the sorted list of all versions in the specified bucket to begin returning results. Results are always ordered first lexicographically (i.e. alphabetically) and then from most recent version to least recent version. A keyMarker must be specified when specifying a versionIdMarker. Results begin immediately after the version with the specified key and version ID.") @Optional String versionIdMarker,
                                                                     @Summary("Causes keys that contain the same string between the prefix and the first occurrence of the delimiter to be rolled up into a single result element in the list. These rolled-up keys are not returned elsewhere in the response. The most commonly used delimiter is \"/\", which simulates a hierarchical organization similar to a file system directory structure.") @Optional String delimiter,
                                                                     @Summary("The encoding method to be applied on the response. An object key can contain any Unicode character; however, XML 1.0 parser cannot parse some characters, such as characters with an ASCII value from 0 to 10. For characters that are not supported in XML 1.0, you can add this parameter to request that Amazon S3 encode the keys in the response.") @Optional Integer maxResults,
                                                                     @Optional(defaultValue = "NOT_ENCODED") EncodingType encodingType) {
    // As in listObjects, this paging operation takes no config or connection and passes null for
    // both. Each page is fetched with the S3Connection the runtime gives the PagingProvider.
    // maxResults and encodingType are forwarded unchanged; a null maxResults means no limit is set
    // here.
    return newExecutionBuilder(null, null)
        .execute(ObjectService::listVersions)
        .withParam(bucketName)
        .withParam(prefix)
        .withParam(keyMarker)
        .withParam(versionIdMarker)
        .withParam(delimiter)
        .withParam(maxResults)
        .withParam(encodingType);
  }
}
