package org.mule.extension.s3.internal.operation;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.mule.connectors.atlantic.commons.builder.lambda.consumer.BiConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.TetraConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.consumer.TriConsumer;
import org.mule.connectors.atlantic.commons.builder.lambda.function.BiFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.DecaFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.HeptaFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.HexaFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.OctaFunction;
import org.mule.connectors.atlantic.commons.builder.lambda.function.PentaFunction;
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
import org.mule.extension.s3.internal.config.group.Range;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.error.provider.S3ErrorTypeProvider;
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
 * This class is a container for operations on Objects.
 */
@Throws(S3ErrorTypeProvider.class)
public class ObjectOperations extends S3Operations<ObjectService> {

   /**
    * Each operation builds its call through newExecutionBuilder, and execute(...) names the
    * ObjectService method that does the work. The withParam calls then supply that method's
    * arguments in declaration order, so adding, removing or reordering one must match the service
    * signature.
    */
   public ObjectOperations() {
      // Supplies the factory the parent uses to obtain the ObjectService that the method
      // references below are invoked on.
      super(ObjectServiceImpl::new);
   }

   /**
    * Upload an Object to a given S3 Bucket.
    *
    * @param config {@link S3Configuration} to be used.
    * @param connection {@link S3Connection} to be used.
    * @param objectContent the content to be uploaded to S3.
    * @param objectMetadata additional information about the new object being created, such as content type & encoding, etc.
    * @param acl one of {@link CannedAccessControlList} enumerated values, defaults to {@link CannedAccessControlList#PRIVATE}.
    * @return an {@link ObjectResult} holding metadata of the object uploaded.
    */
   public ObjectResult createObject(
                                    @Config S3Configuration config,
                                    @Connection S3Connection connection,
                                    String bucketName,
                                    String key,
                                    @Summary("The content to be uploaded to S3, capable of creating a {@link PutObjectRequest}.") @Content InputStream objectContent,
                                    @Summary("The additional information about the new object being created, such as content type & encoding, etc.") @ParameterGroup(name = "Metadata") ObjectMetadataParameterGroup objectMetadata,
                                    @DisplayName("Canned ACL") @Optional(defaultValue = "PRIVATE") CannedAccessControlList acl,
                                    @Optional String kmsMasterKey) {
      // Bucket and key travel together as one ObjectIdentifier, so the service gets five arguments
      // here, not six. The ACL becomes PRIVATE when the user leaves it out. A kmsMasterKey that is
      // not configured reaches the service as null.
      return newExecutionBuilder(config, connection)
            .execute(ObjectService::createObject)
            .withParam(new ObjectIdentifier(bucketName, key))
            .withParam(objectContent)
            .withParam(objectMetadata)
            .withParam(acl)
            .withParam(kmsMasterKey);
   }

   /**
    * Delete the specified Object from the provided Bucket.
    *
    * @param config {@link S3Configuration} to be used.
    * @param connection {@link S3Connection} to be used.
    * @param bucketName the name of the bucket containing the object.
    * @param key the object's key.
    * @param versionId the specific version of the object to delete, if versioning is enabled.
    */
   public void deleteObject(
                            @Config S3Configuration config,
                            @Connection S3Connection connection,
                            String bucketName,
                            String key,
                            @Optional String versionId) {
      // A null versionId is kept inside the VersionedObjectIdentifier rather than dropped, so one
      // service call covers both versioned and unversioned deletes. The builder's return value is
      // discarded because the operation has no output.
      newExecutionBuilder(config, connection)
            .execute(ObjectService::deleteObject)
            .withParam(new VersionedObjectIdentifier(bucketName, key, versionId));
   }


   /**
    * Delete the specified Objects from the provided Bucket.
    *
    * @param config {@link S3Configuration} to be used.
    * @param connection {@link S3Connection} to be used.
    * @param bucketName the name of the bucket containing the object.
    * @param keys list of {@link KeyVersion}s of the objects to be deleted from the provided bucket.
    */
   public void deleteObjects(
                             @Config S3Configuration config,
                             @Connection S3Connection connection,
                             String bucketName,
                             List<KeyVersion> keys) {
      // The bucket is passed once and the keys separately, because each KeyVersion carries its own
      // key and optional version. An empty or duplicated list reaches the service as given, with
      // no check here.
      newExecutionBuilder(config, connection)
            .execute(ObjectService::deleteObjects)
            .withParam(bucketName)
            .withParam(keys);
   }

   /**
    * Lists some or all of the objects in a given S3 {@link Bucket}.
    *
    * @param bucketName the existing bucket name, in order to inspect its contents
    * @param prefix the optional prefix to filter the results. Only objects under this virtual sub-folder shall be returned, if specified
    * @param marker the optional S3 object key, to be excluded from the first list.
    * @param delimiter a common prefix shared amongst multiple keys. if specified, the matching keys shall be rolled up into a single result element in the list
    * @param maxKeys the maximum number of keys to return in each page
    * @param encodingType the optional encoding for S3 to encode the response keys in
    * @return the paged result of this list operation
    */
   public PagingProvider<S3Connection, S3ObjectSummary> listObjects(String bucketName,
                                                                    @Optional String prefix,
                                                                    @Summary("Where in the bucket to begin listing. The list will only include keys that occur lexicographically after the marker.") @Optional String marker,
                                                                    @Summary("Causes keys that contain the same string between a prefix and the first occurrence of the delimiter to be rolled up into a single result element.") @Optional String delimiter,
                                                                    @Summary("The maximum number of keys to return per page. If not specified S3 will limit the number of returned results per page.") @Optional Integer maxKeys,
                                                                    @Optional(defaultValue = "NOT_ENCODED") EncodingType encodingType) {
      // Config and connection are null because a paged operation gets no connection of its own:
      // the PagingProvider is handed an S3Connection for each page it fetches. Unset filters stay
      // null, and a null maxKeys leaves the page size to S3. encodingType is never null, since it
      // defaults to NOT_ENCODED.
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
    * Set an S3 Object's Storage class with the new provided one.
    *
    * @param config {@link S3Configuration} to be used.
    * @param connection {@link S3Connection} to be used.
    * @param bucketName the name of the bucket, containin the object.
    * @param key the objects' key.
    * @param storageClass new {@link StorageClass} for the object.
    */
   public void setObjectStorageClass(
                                     @Config S3Configuration config,
                                     @Connection S3Connection connection,
                                     String bucketName,
                                     String key,
                                     @Content @Optional(defaultValue = "STANDARD") StorageClass storageClass) {
      // storageClass is the operation's content parameter and defaults to STANDARD, so the service
      // receives a class even when none is configured.
      newExecutionBuilder(config, connection)
            .execute(ObjectService::setObjectStorageClass)
            .withParam(new ObjectIdentifier(bucketName, key))
            .withParam(storageClass);
   }

   /**
    * Sets the {@link Grant}s and {@link Owner} of the specified Object.
    *
    * @param config {@link S3Configuration} to be used.
    * @param connection {@link S3Connection} to be used.
    * @param bucketName the name of the bucket, containin the object.
    * @param key the objects' key.
    * @param versionId the specific version of the object's ACL to modify, if versioning is enabled. Defaults to the latest version if left blank.
    * @param owner the new {@link Owner} of the object.
    * @param grants the grants to attach to the object's ACL.
    */
   public void setObjectAcl(
                            @Config S3Configuration config,
                            @Connection S3Connection connection,
                            String bucketName,
                            String key,
                            @Optional String versionId,
                            Owner owner,
                            @Content List<Grant> grants) {
      // Owner and grants follow the identifier as separate arguments. A null versionId stands for
      // the latest version of the object.
      newExecutionBuilder(config, connection)
            .execute(ObjectService::setObjectAcl)
            .withParam(new VersionedObjectIdentifier(bucketName, key, versionId))
            .withParam(owner)
            .withParam(grants);
   }

   /**
    * Copy an S3 Object to a new location.
    *
    * @param config {@link S3Configuration} to be used.
    * @param connection {@link S3Connection} to be used.
    * @param sourceBucketName the name of the S3 bucket containing the source object.
    * @param sourceKey the key of the source object. The object is copied within the same bucket, if no destination is specified.
    * @param sourceVersionId the specific version of the object to copy, if versioning is enabled.
    * @param destinationBucketName the name of the S3 bucket to put the copied object into.
    * @param destinationKey the key of the destination object.
    * @param destinationAcl one of {@link CannedAccessControlList} enumerated values, defaults to {@link CannedAccessControlList#PRIVATE}.
    * @param destinationStorageClass one of {@link StorageClass} enumerated values, defaults to {@link StorageClass#STANDARD}.
    * @param destinationUserMetadata the new metadata of the destination object. If unspecified, the metadata of the source object is copied over.
    * @param modifiedSince the modified constraint that restricts this request to executing only if the source object has been modified after the specified date.
    * @param unmodifiedSince the unmodified constraint that restricts this request to executing only if the source object has not been modified after this date.
    * @param encryption specifies the algorithm to use when encrypting the destination object with server-side encryption.
    * @param contentType the new MIME type of the destination object. If unspecified, the type of the source is copied.
    *
    * @return the {@link ObjectResult} for the destination object.
    */
   public ObjectResult copyObject(
                                  @Config S3Configuration config,
                                  @Connection S3Connection connection,
                                  @Placement(order = 1) String sourceBucketName,
                                  @Placement(order = 2) String sourceKey,
                                  @Placement(order = 3) @Summary("The specific version of the source object to copy, if versioning is enabled. ") @Optional String sourceVersionId,
                                  @Placement(order = 4) @Summary("The destination object's bucket. If none provided, object is copied within the same bucket.") @Optional String destinationBucketName,
                                  @Placement(order = 5) String destinationKey,
                                  @Placement(order = 6) @DisplayName("Canned ACL") @Optional(defaultValue = "PRIVATE") CannedAccessControlList destinationAcl,
                                  @Placement(order = 7) @Summary("One of {@link StorageClass} enumerated values, defaults to {@link StorageClass#STANDARD}") @Optional(defaultValue = "STANDARD") StorageClass destinationStorageClass,
                                  @Placement(order = 8) @Summary("The new metadata of the destination object. If specified, overrides that copied from the source object") @Optional @NullSafe Map<String, String> destinationUserMetadata,
                                  @Placement(order = 9) @Summary("The modified constraint that restricts this request to executing only if the object has been modified after the specified date. ") @Optional LocalDateTime modifiedSince,
                                  @Placement(order = 10) @Summary("The unmodified constraint that restricts this request to executing only if the object has not been modified after this date. ") @Optional LocalDateTime unmodifiedSince,
                                  @Placement(order = 11) @Optional String encryption,
                                  @Placement(order = 12) @Optional String contentType) {
      // Source and destination are separate identifiers, and only the source carries a version.
      // destinationBucketName may be null, and the ObjectIdentifier carries that null to the
      // service; the parameter summary says the copy then stays within the source bucket. Because
      // the metadata map is @NullSafe, an omitted value arrives as an empty map, not null. The
      // Placement orders 1 to 12 only fix the display order; the order of the withParam calls is
      // what the service binds to.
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
    * Create a pre-signed URI to access an S3 Object with a specified bucket and key.
    *
    * @param config {@link S3Configuration} to be used.
    * @param connection {@link S3Connection} to be used.
    * @param bucketName the name of the existing bucket, containing the object.
    * @param key the object's key.
    * @param expiration the expiration date at which point the new pre-signed URL will no longer be accepted by Amazon S3.
    * @param contentMd5 an optional MD5 hash of the content being uploaded.
    * @param contentType an optional MIME type of the content being uploaded.
    * @param method one of {@link HttpMethod} enumerated values, defaults to {@link HttpMethod#PUT}
    * @param sseS3Encryption algorithm used to encrypt new files, if needed.
    */
   @MediaType(value = "text/plain")
   public String createObjectPresignedUri(
                                          @Config S3Configuration config,
                                          @Connection S3Connection connection,
                                          String bucketName,
                                          String key,
                                          @Summary("The expiration date at which point the new pre-signed URL will no longer be accepted by Amazon S3.") @Optional LocalDateTime expiration,
                                          @DisplayName("Content MD5") @Optional String contentMd5,
                                          @Optional String contentType,
                                          @Optional(defaultValue = "PUT") HttpMethod method,
                                          @Optional SSEAlgorithm sseS3Encryption) {
      // The URI is returned as plain text. A null expiration, Content MD5, content type or
      // encryption algorithm is forwarded unchanged. The method defaults to PUT, so a URI created
      // without choosing a method is for upload, not download.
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
    * Returns the Content of an S3 Object, corresponding to a specified bucket, and key.
    *
    * @param config {@link S3Configuration} to be used.
    * @param connection {@link S3Connection} to be used.
    * @param bucketName the name of the existing bucket, containing the object.
    * @param key the object's key.
    * @param versionId the specific version of the object to get its contents, if versioning is enabled. Defaults to the latest version of the object, if left blank.
    * @param modifiedSince the modified constraint that restricts this request to executing only if the object has been modified after the specified date.
    * @param unmodifiedSince the unmodified constraint that restricts this request to executing only if the object has not been modified after this date.
    * @return the object's content along with its {@link S3ObjectAttributes}.
    */
   @MediaType(value = "application/octet-stream", strict = false)
   public Result<InputStream, S3ObjectAttributes> getObject(
                                                            @Config S3Configuration config,
                                                            @Connection S3Connection connection,
                                                            String bucketName,
                                                            String key,
                                                            @ParameterGroup(name = "Range", showInDsl = true)
                                                            @Summary("Specify these parameters in order to define range bytes of an object which is being downloaded.")
                                                            @Placement(tab = Placement.ADVANCED_TAB) Range range,
                                                            @Summary("The specific version of the object to get its contents, if versioning is enabled. ") @Optional String versionId,
                                                            @Summary("The modified constraint that restricts this request to executing only if the object has been modified after the specified date.") @Optional LocalDateTime modifiedSince,
                                                            @Summary("The unmodified constraint that restricts this request to executing only if the object has not been modified after this date.") @Optional LocalDateTime unmodifiedSince) {
      // The Range group is passed in every case, even when none of its fields are set. It sits on
      // the Advanced tab but is still shown in the DSL. The media type is non-strict, so the
      // declared application/octet-stream can be overridden. Both date conditions may be given at
      // once and are passed unchanged.
      return newExecutionBuilder(config, connection)
            .execute(ObjectService::getObject)
            .withParam(new VersionedObjectIdentifier(bucketName, key, versionId))
            .withParam(range)
            .withParam(modifiedSince)
            .withParam(unmodifiedSince);
   }

   /**
    * Retrieves the Metadata of an S3 Object, corresponding to a specified bucket, and key.
    *
    * @param config {@link S3Configuration} to be used.
    * @param connection {@link S3Connection} to be used.
    * @param bucketName the name of the existing bucket, containing the object.
    * @param key the object's key.
    * @param versionId the specific version of the object to get its metadata, if versioning is enabled. Defaults to the latest version of the object, if left blank.
    *
    * @return an {@link ObjectMetadataParameterGroup} containing the object's metadata.
    */
   public ObjectMetadataParameterGroup getObjectMetadata(
                                                         @Config S3Configuration config,
                                                         @Connection S3Connection connection,
                                                         String bucketName,
                                                         String key,
                                                         @Summary("The specific version of the object to get its contents, if versioning is enabled. ") @Optional String versionId) {
      // Only the versioned identifier is needed. The result reuses ObjectMetadataParameterGroup,
      // the same type createObject takes as input, so its fields serve both reading and writing
      // metadata.
      return newExecutionBuilder(config, connection)
            .execute(ObjectService::getObjectMetadata)
            .withParam(new VersionedObjectIdentifier(bucketName, key, versionId));
   }

   /**
    * Retrieves the {@link Grant}s and {@link Owner} information of an S3 Object ACL, corresponding to a specified bucket, and key.
    *
    * @param config {@link S3Configuration} to be used.
    * @param connection {@link S3Connection} to be used.
    * @param bucketName the name of the existing bucket, containing the object.
    * @param key the object's key.
    * @param versionId the specific version of the object to get its metadata, if versioning is enabled. Defaults to the latest version of the object, if left blank.
    *
    * @return {@link Result<List<Grant>, AccessControlListAttributes>} with a body containing the ACL info.
    */
   public Result<List<Grant>, AccessControlListAttributes> getObjectAcl(
                                                                        @Config S3Configuration config,
                                                                        @Connection S3Connection connection,
                                                                        String bucketName,
                                                                        String key,
                                                                        @Optional String versionId) {
      // The grants come back as the payload with AccessControlListAttributes as attributes. A null
      // versionId reads the ACL of the latest version.
      return newExecutionBuilder(config, connection)
            .execute(ObjectService::getObjectAcl)
            .withParam(new VersionedObjectIdentifier(bucketName, key, versionId));
   }

   /**
    * Lists the object versions in a bucket.
    *
    * @param bucketName name of the existing bucket to list the versions of.
    * @param prefix optional parameter restricting the response to keys which begin with the specified prefix.
    * @param keyMarker where in the sorted list of all versions in the specified bucket to begin returning results. Results are always ordered first alphabetically and then from most recent version to least recent version.
    * @param versionIdMarker use in conjunction with the key marker to specify the version id of the object to begin listing from. To do so, you need to specify the key marker parameter as well.
    * @param delimiter causes keys that contain the same string between the prefix and the first occurrence of the delimiter to be rolled up into a single result element in the list.
    * @param maxResults the maximum number of results to return per page. If not specified, S3 will limit the number of returned results per page.
    * @param encodingType the encoding method to be applied on the response. Defaults to none.
    *
    * @return the {@link S3VersionSummary}'s of the bucket's objects.
    */
   public PagingProvider<S3Connection, S3VersionSummary> listVersions(
                                                                      String bucketName,
                                                                      @Summary("Optional parameter restricting the response to keys which begin with the specified prefix. ") @Optional String prefix,
                                                                      @Summary("Where in the sorted list of all versions in the specified bucket to begin returning results. Results are always ordered first alphabetically and then from most recent version to least recent version. ") @Optional String keyMarker,
                                                                      @Summary("Where in the sorted list of all versions in the specified bucket to begin returning results. Results are always ordered first alphabetically and then from most recent version to least recent version.") @Optional String versionIdMarker,
                                                                      @Summary("Causes keys that contain the same string between the prefix and the first occurrence of the delimiter to be rolled up into a single result element in the list. ") @Optional String delimiter,
                                                                      @Summary("The maximum number of results to return per page. If not specified, S3 will limit the number of returned results per page.") @Optional Integer maxResults,
                                                                      @Summary("The encoding method to be applied on the response. ") @Optional(defaultValue = "NOT_ENCODED") EncodingType encodingType) {
      // Like listObjects, this takes no config or connection, because the PagingProvider receives
      // the connection for each page. versionIdMarker only has meaning together with keyMarker,
      // but both are forwarded as given. A null maxResults leaves the page size to S3.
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
