package org.mule.extension.s3.internal.operation;

import static java.util.Optional.ofNullable;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.mule.extension.s3.internal.util.DateUtils.toDate;
import static org.mule.extension.s3.internal.util.DateUtils.toLocalDateTime;
import static org.mule.runtime.api.metadata.MediaType.BINARY;

import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectId;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.s3.model.StorageClass;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.extension.s3.api.attributes.AccessControlListAttributes;
import org.mule.extension.s3.api.attributes.S3ObjectAttributes;
import org.mule.extension.s3.api.group.ObjectMetadataParameterGroup;
import org.mule.extension.s3.api.model.CannedAccessControlList;
import org.mule.extension.s3.api.model.ConditionalConstraints;
import org.mule.extension.s3.api.model.EncodingType;
import org.mule.extension.s3.api.model.Grant;
import org.mule.extension.s3.api.model.HttpMethod;
import org.mule.extension.s3.api.model.KeyVersion;
import org.mule.extension.s3.api.model.ObjectResult;
import org.mule.extension.s3.api.model.Owner;
import org.mule.extension.s3.api.model.S3ObjectSummary;
import org.mule.extension.s3.api.model.S3VersionSummary;
import org.mule.extension.s3.api.model.SSEAlgorithm;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.error.S3ErrorType;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.operation.paging.ObjectListPagingProvider;
import org.mule.extension.s3.internal.operation.paging.VersionListPagingProvider;
import org.mule.extension.s3.internal.parser.ObjectMetadataParser;
import org.mule.extension.s3.internal.parser.ObjectParser;
import org.mule.extension.s3.internal.provider.S3Client;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Every operation in this class declares all S3ErrorType values as possible errors.
 */
@Throws(S3ErrorTypeProvider.class)
public class ObjectOperations extends S3Operations {

    /**
     * One shared converter is used in both directions: to() builds SDK metadata for createObject,
     * and from() rebuilds the parameter group in getObject.
     */
    private final ObjectParser<ObjectMetadataParameterGroup, ObjectMetadata> objectMetadataParser = new ObjectMetadataParser();

    /**
     * Allows you to create an object and any additional metadata taht configures the object being added.
     *
     * If you use the method with keys that have already existed, the new keys will be overwrtten.
     *
     * @param config the configuration to use to make the operation
     * @param connection the connection to use
     * @param bucketName the name of the bucket where to add the object
     * @param key the name of the object to add
     * @param objectContent the content of the object
     * @param objectMetadata the metadata of the object
     * @param acl the canned acl configuration of the object
     * @param kmsMasterKey the ID of the master AWS KMS key to use in order to encrypt the object being added
     * @return a {@link ObjectResult} object the result of the operation
     */
    public ObjectResult createObject(@Config S3Configuration config,
                                     @Connection S3Client connection, String bucketName,
                                     String key,
                                     @Content InputStream objectContent,
                                     @ParameterGroup(name = "Metadata") ObjectMetadataParameterGroup objectMetadata,
                                     @DisplayName("Canned ACL") @Optional(defaultValue = DEFAULT_CANNED_ACL) CannedAccessControlList acl,
                                     @Optional String kmsMasterKey) {

        S3ObjectId objectId = new S3ObjectId(bucketName, key);
        PutObjectRequest request = new PutObjectRequest(bucketName, key, objectContent,
                objectMetadataParser.to(objectMetadata));

        request.setBucketName(bucketName);
        request.setKey(objectId.getKey());
        // The Mule enum is mapped to the SDK enum by name. A constant the SDK enum lacks makes
        // valueOf throw IllegalArgumentException.
        request
                .setCannedAcl(com.amazonaws.services.s3.model.CannedAccessControlList
                        .valueOf(acl.toString()));

        // Only null skips KMS encryption. An empty string is still sent as a KMS key ID.
        if (kmsMasterKey != null) {
            request.withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsMasterKey));
        }

        // Storage class is optional here. fromValue parses the string form, so the Mule enum's
        // toString must equal an S3 storage class value, or IllegalArgumentException is thrown.
        ofNullable(objectMetadata.getStorageClass())
                .map(Object::toString)
                .map(StorageClass::fromValue)
                .ifPresent(request::setStorageClass);

        PutObjectResult result = getSyncClient(connection).putObject(request);

        // Only the ETag and version ID are returned. The version ID can be null when the bucket
        // does not keep versions.
        ObjectResult objectResult = new ObjectResult();
        objectResult.setEtag(result.getETag());
        objectResult.setVersionId(result.getVersionId());

        return objectResult;
    }

    /**
     * Allows you to delete the null version of an object and insert a delete marker, which becomes the current version of the object.
     *
     * @param config the configuration to use to make the operation
     * @param client the connection to use
     * @param bucketName the name of the bucket where to delete the object
     * @param key the name of the object to delete
     * @param versionId a version of the object to delete
     */
    public void deleteObject(@Config S3Configuration config, @Connection S3Client client, String bucketName, String key,
                             @Optional String versionId) {
        // Null, empty and whitespace-only version IDs all fall back to a plain delete. On a
        // versioned bucket that adds a delete marker instead of removing a specific version.
        if (!isBlank(versionId)) {
            getSyncClient(client).deleteVersion(bucketName, key, versionId);
        } else {
            getSyncClient(client).deleteObject(bucketName, key);
        }
    }

    /**
     * This operation enables you to delete multiple objects from a bucket using a single HTTP request.
     *
     * If you use the method with objects that have already existed, the objects will be deleted.
     *
     *
     * @param config the configuration to use to make the operation
     * @param client the connection to use
     * @param bucketName the name of the bucket where to delete the objects
     * @param keys the names and optional version IDs of the objects to delete.
     */
    public void deleteObjects(@Config S3Configuration config, @Connection S3Client client, String bucketName,
                              List<KeyVersion> keys) {
        // A null or empty list sends no request at all.
        if (keys != null && !keys.isEmpty()) {
            DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(bucketName);

            List<DeleteObjectsRequest.KeyVersion> deleteKeysRequest = new ArrayList<>();
            for (KeyVersion key : keys) {
                // Input order is kept. A null version targets the key without naming a version.
                deleteKeysRequest.add(new DeleteObjectsRequest.KeyVersion(key.getValue(), key.getVersion()));
            }

            // All keys go in one request. S3 accepts at most 1000 keys per multi-object delete,
            // and this method does not split the list.
            deleteObjectsRequest.setKeys(deleteKeysRequest);
            getSyncClient(client).deleteObjects(deleteObjectsRequest);
        }
    }

    /**
     * If you've got a large number of objects within a bucket, this can be used to organize them using a prefix and the maximum number of keys values.
     * The user is able to use the marker parameter to request another page of keys.
     *
     * If you use the method with objects that have already existed, the objects will be returned.
     *
     * You can use the request parameters as selection criteria to return a subset of the objects in a bucket.
     *
     * @param bucketName the name of the bucket where to list the objects
     * @param prefix limits the response to keys that begin with the specified prefix.
     * @param marker indicates where in the bucket to begin listing.
     * @param delimiter this can be used to roll up the keys
     * @param maxKeys sets the maximum number of keys returned in the response
     * @param encodingType requests Amazon S3 to encode the object keys in the response and specifies the encoding method to use.
     * @return a {@link PagingProvider} object that can obtain the listed objects.
     */
    public PagingProvider<S3Client, S3ObjectSummary> listObjects(String bucketName, @Optional String prefix,
                                                                 @Optional String marker,
                                                                 @Optional String delimiter,
                                                                 @Optional Integer maxKeys,
                                                                 @Optional(
                                                                         defaultValue = NOT_ENCODED) EncodingType encodingType) {

        // No config or connection is taken here. The paging provider receives the request and runs
        // it page by page. A null maxKeys leaves the page size to S3.
        return new ObjectListPagingProvider(
                new ListObjectsRequest(bucketName, prefix, marker, delimiter, maxKeys).withEncodingType(encodingType.getValue()));
    }

    /**
     * Allows you to set the storage class for a certain object.
     *
     * @param config the configuration to use to make the operation
     * @param client the connection to use
     * @param bucketName the name of the bucket where the object is located.
     * @param key the name of the object to change.
     * @param storageClass the new storage class to be set for this object.
     */
    public void setObjectStorageClass(@Config S3Configuration config, @Connection S3Client client, String bucketName,
                                      String key,
                                      @Content @Optional(defaultValue = "STANDARD") org.mule.extension.s3.api.model.StorageClass storageClass) {
        // Default is STANDARD, and the storage class arrives as the message content. The SDK
        // performs this as an in-place copy of the object with the new class.
        getSyncClient(client).changeObjectStorageClass(bucketName, key, StorageClass.fromValue(storageClass.toString()));
    }

    /**
     * Allows you to set the access control list (ACL) of an object that already exists.
     *
     * The object must exist or the call will fail.
     *
     * @param config the configuration to use to make the operation
     * @param client the connection to use
     * @param bucketName the name of the bucket where the object is located.
     * @param key the name of the object to change.
     * @param versionId a version of the object to change.
     * @param owner the owner of the object's attribute in XML format.
     * @param grants the grants in XML format.
     */
    public void setObjectAcl(@Config S3Configuration config, @Connection S3Client client, String bucketName, String key,
                             @Optional String versionId, Owner owner, @Content List<Grant> grants) {

        // A null versionId targets the current version. Setting an ACL replaces the object's whole
        // ACL; it is not merged with the existing one.
        getSyncClient(client).setObjectAcl(bucketName, key, versionId, S3ModelFactory.unwrapAccessControlList(owner, grants));
    }

    /**
     * Allows you to create a copy of an object that is already stored in S3.
     *
     * If you use the method with objects that have already existed, the objects will be copied.
     *
     * @param config the configuration to use to make the operation
     * @param client the connection to use
     * @param sourceBucketName the name of the source bucket to copy the object from.
     * @param sourceKey the name of the object to copy.
     * @param sourceVersionId a specific version of the object to copy.
     * @param destinationBucketName the name of the bucket to copy the object to.
     * @param destinationKey the name of the new object to copy.
     * @param destinationAcl a canned ACL for the new object.
     * @param destinationStorageClass the storage class of the new object.
     * @param destinationUserMetadata a set of metadata key-value pairs to store.
     * @param modifiedSince the copy operation succeeds only if the source object has been modified since the mentioned date.
     * @param unmodifiedSince the copy operation succeeds only if the source object has not been modified since the mentioned date.
     * @param encryption the encryption algorithm to use when storing an object.
     * @param contentType the content type of a destination object (as file extension).
     * @return a {@link ObjectResult} object which represents the result of copying an object in Amazon S3.
     */
    public ObjectResult copyObject(@Config S3Configuration config,
                                   @Connection S3Client client,
                                   @Placement(order = 1) String sourceBucketName,
                                   @Placement(order = 2) String sourceKey,
                                   @Placement(order = 3) @Optional String sourceVersionId,
                                   @Placement(order = 4) @Optional String destinationBucketName,
                                   @Placement(order = 5) String destinationKey,
                                   @Placement(order = 6) @DisplayName("Canned ACL") @Optional(
                                           defaultValue = DEFAULT_CANNED_ACL) CannedAccessControlList destinationAcl,
                                   @Placement(order = 7) @Optional(
                                           defaultValue = "STANDARD") org.mule.extension.s3.api.model.StorageClass destinationStorageClass,
                                   @Placement(order = 8) @Optional Map<String, String> destinationUserMetadata,
                                   @Placement(order = 9) @Optional LocalDateTime modifiedSince,
                                   @Placement(order = 10) @Optional LocalDateTime unmodifiedSince,
                                   @Placement(order = 11) @Optional String encryption,
                                   @Placement(order = 12) @Optional String contentType) {
        // A blank destination bucket copies within the source bucket. A null sourceVersionId
        // copies the current version.
        CopyObjectRequest request = new CopyObjectRequest(sourceBucketName,
                sourceKey,
                sourceVersionId,
                isBlank(destinationBucketName) ? sourceBucketName : destinationBucketName,
                destinationKey);

        // Same by-name mapping as in createObject. An enum constant the SDK lacks throws
        // IllegalArgumentException.
        request.setCannedAccessControlList(com.amazonaws.services.s3.model.CannedAccessControlList
                .valueOf(destinationAcl.toString()));

        ofNullable(destinationStorageClass).map(Object::toString).map(StorageClass::fromValue)
                .ifPresent(request::setStorageClass);

        // Supplying new metadata makes S3 replace the source metadata instead of copying it. The
        // source's content type and user metadata are not carried over unless passed in below.
        request.setNewObjectMetadata(new ObjectMetadata());

        // Each field is set only when given. The encryption string is passed to S3 as is.
        ofNullable(encryption).ifPresent(request.getNewObjectMetadata()::setSSEAlgorithm);
        ofNullable(contentType).ifPresent(request.getNewObjectMetadata()::setContentType);
        // An empty map is skipped the same as null, so the copy then has no user metadata.
        ofNullable(destinationUserMetadata).filter(value -> !value.isEmpty())
                .ifPresent(request.getNewObjectMetadata()::setUserMetadata);

        ConditionalConstraints conditionalConstraints = new ConditionalConstraints();
        conditionalConstraints.setModifiedSince(modifiedSince);
        conditionalConstraints.setModifiedSince(unmodifiedSince);

        request.setModifiedSinceConstraint(toDate(modifiedSince));
        request.setUnmodifiedSinceConstraint(toDate(unmodifiedSince));

        CopyObjectResult result = getSyncClient(client).copyObject(request);

        ObjectResult objectResult = new ObjectResult();
        objectResult.setEtag(result.getETag());
        objectResult.setLastModifiedDate(toLocalDateTime(result.getLastModifiedDate()));
        objectResult.setVersionId(result.getVersionId());

        return objectResult;
    }

    /**
     * Allows you to create a temporal Uri to access the objects on a bucket.
     *
     * If you use the method with objects that have already existed, the url will returned.
     *
     * @param config the configuration to use to make the operation
     * @param client the connection to use
     * @param bucketName the name of the bucket where the object is located.
     * @param key the name of the object.
     * @param expiration when the url expires.
     * @param contentMd5 a valid md5 value.
     * @param contentType the content type of the object.
     * @param method A specify HTTP method.
     * @param sseS3Encryption the server-side encryption Amazon S3 uses before storing.
     * @return the presigned URI of the object.
     */
    @MediaType("text/plain")
    public String createObjectPresignedUri(@Config S3Configuration config, @Connection S3Client client, String bucketName,
                                           String key,
                                           @Optional LocalDateTime expiration,
                                           @DisplayName("Content MD5") @Optional String contentMd5,
                                           @Optional String contentType,
                                           @Optional(defaultValue = "PUT") HttpMethod method,
                                           @Optional SSEAlgorithm sseS3Encryption) {
        try {
            // Default method is PUT. It is mapped to the SDK enum by name, so a constant the SDK
            // lacks throws IllegalArgumentException.
            GeneratePresignedUrlRequest presignedUrlRequest = new GeneratePresignedUrlRequest(bucketName,
                                                                                              key,
                                                                                              com.amazonaws.HttpMethod
                                                                                                      .valueOf(method.name()));

            presignedUrlRequest.setExpiration(toDate(expiration));
            // MD5 and content type are part of the signature. A request using the URL must send
            // the same headers, or S3 rejects the signature.
            presignedUrlRequest.setContentMd5(contentMd5);
            presignedUrlRequest.setContentType(contentType);
            // With no algorithm, the encryption header is not signed into the URL.
            if (sseS3Encryption != null) {
                presignedUrlRequest.setSSEAlgorithm(sseS3Encryption.toString());
            }

            // Converting the URL to a URI is the only checked failure. It is reported as its own
            // error type instead of UNKNOWN.
            return getSyncClient(client).generatePresignedUrl(presignedUrlRequest).toURI().toString();
        } catch (URISyntaxException e) {
            // Both the message and the cause are kept from the URISyntaxException.
            throw new ModuleException(e.getMessage(), S3ErrorType.INVALID_RESPONSE_PRESIGNEDURL_MALFORMED, e);
        }
    }

    /**
     * Allows you to read objects from a bucket.
     *
     * If you use the method with objects that have already existed, the objects will returned.
     *
     * @param config the configuration to use to make the operation
     * @param client the connection to use
     * @param bucketName the name of the bucket where the object is located.
     * @param key the name of the object to GET.
     * @param versionId a specific version of the object to GET
     * @param modifiedSince the read operation succeeds only if the object has been modified since the specified time.
     * @param unmodifiedSince the read operation succeeds only if the object has not been modified since the specified time.
     * @return a {@link Result} object which represents the result of reading an object in Amazon S3.
     */
    @MediaType("application/octet-stream")
    public Result<InputStream, S3ObjectAttributes> getObject(@Config S3Configuration config, @Connection S3Client client,
                                                             String bucketName, String key,
                                                             @Optional String versionId,
                                                             @Optional LocalDateTime modifiedSince,
                                                             @Optional LocalDateTime unmodifiedSince) {

        // A null versionId reads the current version.
        S3Object result =
                getSyncClient(client).getObject(
                                                new GetObjectRequest(bucketName, key, versionId)
                                                        .withModifiedSinceConstraint(toDate(modifiedSince))
                                                        .withUnmodifiedSinceConstraint(toDate(unmodifiedSince)));

        // The SDK returns null when a modified-since or unmodified-since constraint is not met.
        // The result then carries no output and no attributes, only the binary media type.
        // Otherwise the content stream holds the HTTP connection until the consumer closes it.
        // Missing metadata yields an empty parameter group.
        return ofNullable(result)
                .map(object -> object.getObjectContent())
                .map(Result.<InputStream, S3ObjectAttributes>builder()::output)
                .map(builder -> builder.attributes(new S3ObjectAttributes(result.getKey(), result.getBucketName(),
                                                                          result.getRedirectLocation(),
                                                                          result.isRequesterCharged(),
                                                                          ofNullable(result.getObjectMetadata())
                                                                                  .map(objectMetadataParser::from)
                                                                                  .orElseGet(ObjectMetadataParameterGroup::new))))
                .orElseGet(Result::builder)
                .mediaType(BINARY)
                .build();
    }

    /**
     * Allows you to get the access control list (ACL) of an object that already exists.
     *
     * The object must exist or the call will fail.
     *
     * If you use the method with objects that have already existed, the ACL will returned.
     *
     * @param config the configuration to use to make the operation
     * @param client the connection to use
     * @param bucketName the name of the bucket where the object is located.
     * @param key the name of the object to get.
     * @param versionId a specific version of the object to get.
     * @return a {@link Result} object which contains the access control list of the object.
     */
    public Result<List<Grant>, AccessControlListAttributes> getObjectAcl(@Config S3Configuration config,
                                                                         @Connection S3Client client, String bucketName,
                                                                         String key,
                                                                         @Optional String versionId) {

        // A null versionId reads the ACL of the current version.
        return S3ModelFactory.wrapAccessControlList(getSyncClient(client).getObjectAcl(bucketName, key, versionId));
    }

    /**
     * Allows you to list the versions of the objects in a bucket.
     *
     * @param bucketName the name of the bucket where the object is located.
     * @param prefix limits the response to keys that begin with the specified prefix.
     * @param keyMarker specifies a key in the version listing.
     * @param versionIdMarker specifies a of the version in the version listing.
     * @param delimiter this can be used to roll up the versions.
     * @param maxResults sets the maximum number of versions returned in the response
     * @param encodingType requests Amazon S3 to encode the object keys in the response and specifies the encoding method to use.
     * @return a {@link PagingProvider} which represents the result of S3 versions.
     */
    public PagingProvider<S3Client, S3VersionSummary> listVersions(String bucketName,
                                                                   @Optional String prefix,
                                                                   @Optional String keyMarker,
                                                                   @Optional String versionIdMarker,
                                                                   @Optional String delimiter,
                                                                   @Optional Integer maxResults,
                                                                   @Optional(defaultValue = NOT_ENCODED) EncodingType encodingType) {

        // Nothing is sent here. The paging provider receives the request and issues it. A null
        // maxResults leaves the page size to S3.
        return new VersionListPagingProvider(new ListVersionsRequest().withBucketName(bucketName)
                .withPrefix(prefix)
                .withKeyMarker(keyMarker)
                .withVersionIdMarker(versionIdMarker)
                .withDelimiter(delimiter)
                .withMaxResults(maxResults)
                .withEncodingType(encodingType.getValue()));
    }
}
