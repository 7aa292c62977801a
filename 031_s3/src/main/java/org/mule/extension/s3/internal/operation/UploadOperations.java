package org.mule.extension.s3.internal.operation;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;

import org.mule.extension.s3.api.group.ObjectMetadataParameterGroup;
import org.mule.extension.s3.api.model.CannedAccessControlList;
import org.mule.extension.s3.api.model.CompleteMultipartUploadResult;
import org.mule.extension.s3.api.model.CopyPartResult;
import org.mule.extension.s3.api.model.MultipartUploadListing;
import org.mule.extension.s3.api.model.PartETag;
import org.mule.extension.s3.api.model.PartListing;
import org.mule.extension.s3.api.model.UploadPartResult;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.service.ObjectIdentifier;
import org.mule.extension.s3.internal.service.UploadService;
import org.mule.extension.s3.internal.service.UploadServiceImpl;
import org.mule.extension.s3.internal.service.VersionedObjectIdentifier;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * S3ErrorTypeProvider is declared once for the whole class, so the error types it lists apply to
 * every operation below rather than to one operation.
 */
@Throws(S3ErrorTypeProvider.class)
public class UploadOperations extends S3Operations<UploadService> {

    public UploadOperations() {
        // The constructor is passed as a reference and not called here, so the superclass decides
        // when a UploadServiceImpl is created. The lambdas below are written against the
        // UploadService interface.
        super(UploadServiceImpl::new);
    }

    /**
     * This action initiates a multipart upload and returns an upload ID. This upload ID is used to associate all of the parts in the
     * specific multipart upload. You specify this upload ID in each of your subsequent upload part requests. You also include this
     * upload ID in the final request to either complete, or abort the multipart upload request.
     *
     * @return The upload ID generated for the multipart upload.
     */
    @MediaType("text/plain")
    public String initiateMultipartUpload(@Config S3Configuration config,
                                          @Connection S3Connection connection,
                                          String bucketName,
                                          String key,
                                          @Placement(order = 9) @Summary("The additional information about the new object being created, such as content type, content encoding, user metadata, etc.") @Optional ObjectMetadataParameterGroup objectMetadata,
                                          @Summary("The optional canned Access Control List (ACL) to set permissions for the new object created when the multipart upload is completed.") @DisplayName("Canned ACL") @Optional(defaultValue = "PRIVATE") CannedAccessControlList acl,
                                          @Optional String redirectLocation) {

        // The withParam calls supply the lambda's arguments after the service, in the same order,
        // so adding or moving a parameter means changing both lists together. objectMetadata and
        // redirectLocation are optional without defaults and may be null here. acl falls back to
        // PRIVATE. The returned string is the upload ID that every later part, copy, list,
        // complete and abort call takes.
        return newExecutionBuilder(config, connection)
            .execute(
                (UploadService service, ObjectIdentifier objectId, ObjectMetadataParameterGroup metadata,
                 CannedAccessControlList cannedAcl, String redirect) -> service
                    .initiateMultipartUpload(objectId, metadata, cannedAcl, redirect))
            .withParam(new ObjectIdentifier(bucketName, key))
            .withParam(objectMetadata)
            .withParam(acl)
            .withParam(redirectLocation);

    }

    /**
     * The operation to upload a part of a multipart upload.
     */
    public UploadPartResult uploadPart(@Config S3Configuration config,
                                       @Connection S3Connection connection,
                                       @Summary("The name of the bucket containing the existing, initiated multipart upload, with which this new part will be associated.") String bucketName,
                                       String key,
                                       @Summary("The ID of the existing, initiated multipart upload with which this new part will be associated.") String uploadId,
                                       @Summary("the part number describing this part's position relative to the other parts in the multipart upload.") Integer partNumber,
                                       Long partSize, @Optional String md5Digest,
                                       @Content InputStream content,
                                       @Summary("The optional offset in the specified file, at which to begin uploading data for this part.") @Optional Long fileOffset,
                                       @Summary("True if the creator of this request has indicated this part is the last part being uploaded in a multipart upload.") @Optional(defaultValue = "false") boolean isLastPart) {

        // The upload ID goes in the third slot of VersionedObjectIdentifier, which is the same
        // slot uploadPartCopy uses for a source version ID. partSize and fileOffset are both Long,
        // so swapping their withParam lines still compiles but sends the size as the offset.
        // isLastPart is a primitive that defaults to false and is boxed into the Boolean argument,
        // so it is never null. md5Digest and fileOffset may be null.
        return newExecutionBuilder(config, connection)
            .execute((UploadService service, VersionedObjectIdentifier objectId, Integer number, Long size, String digest,
                      InputStream body, Long offset, Boolean lastPart) -> service
                          .uploadPart(objectId, number, size, digest, body, offset, lastPart))
            .withParam(new VersionedObjectIdentifier(bucketName, key, uploadId))
            .withParam(partNumber)
            .withParam(partSize)
            .withParam(md5Digest)
            .withParam(content)
            .withParam(fileOffset)
            .withParam(isLastPart);

    }

    /**
     * Uploads a part by copying data from an existing object as data source.
     *
     * @param sourceVersionId          The version ID of the source object, only when you have enabled versioning on the source
     *        bucket.
     * @param matchingETagConstraints  Copies the part if the ETag matches the expected value.
     * @param lastByte                 The optional last byte of the object that you want to copy.
     * @param firstByte                The optional first byte of the object that you want to copy.
     * @param unmodifiedSince          Copies the part only if the source object hasn't been modified since the specified date.
     * @param modifiedSince            Copies the part only if the source object has been modified since the specified date.
     * @param partNumber               Specifies the part number for a copied part that is used in the multipart upload to create
     *        the complete object.
     * @param uploadId                 The upload ID that identifies the multipart upload.
     * @param destinationKey           The key under which multipart object is stored in this bucket. Also the key of the copied
     *        part.
     * @param destinationBucketName    The destination bucket for the copied part.
     * @param sourceKey                The key under which the source object is stored in this bucket.
     * @param sourceBucketName         The source bucket for the copied part.
     */
    public CopyPartResult uploadPartCopy(@Config S3Configuration config,
                                         @Connection S3Connection connection,
                                         String sourceBucketName,
                                         String sourceKey,
                                         @Summary("The version of the source object that was copied, if you have enabled versioning on the source bucket.") @Optional String sourceVersionId,
                                         String destinationBucketName,
                                         String destinationKey,
                                         @Summary("The ID of the existing, initiated multipart upload with which this new part will be associated.") String uploadId,
                                         @Summary("The part number describing this part's position relative to the other parts in the multipart upload.") Integer partNumber,
                                         @Summary("Perform a copy if the source object entity tag (ETag) matches the specified value.") @DisplayName("Matching ETag Constraints") @Optional List<String> matchingETagConstraints,
                                         @Summary("The optional modified constraint that restricts this request to executing only if the source object has been modified after the specified date.") @Optional LocalDateTime modifiedSince,
                                         @Summary("The optional unmodified constraint that restricts this request to executing only if the source object has not been modified after the specified date.") @Optional LocalDateTime unmodifiedSince,
                                         @Summary("The optional first byte from the source bucket to start copy from (starts from 0).") @Optional Long firstByte,
                                         @Optional Long lastByte) {

        // Two identifiers are built here. The source one carries sourceVersionId, which may be
        // null, and the destination one carries uploadId in the same position. The arguments
        // include type pairs the compiler cannot tell apart: two VersionedObjectIdentifier, two
        // LocalDateTime and two Long. So modifiedSince must stay before unmodifiedSince and
        // firstByte before lastByte, matching the lambda. All six optional constraints may be
        // null.
        return newExecutionBuilder(config, connection)
            .execute((UploadService service, VersionedObjectIdentifier sourceObjectId,
                      VersionedObjectIdentifier destinationObjectId, Integer number, List<String> eTagConstraints,
                      LocalDateTime modifiedAfter, LocalDateTime unmodifiedAfter,
                      Long startByte, Long endByte) -> service
                          .uploadPartCopy(sourceObjectId, destinationObjectId, number, eTagConstraints, modifiedAfter,
                                          unmodifiedAfter, startByte, endByte))
            .withParam(new VersionedObjectIdentifier(sourceBucketName, sourceKey, sourceVersionId))
            .withParam(new VersionedObjectIdentifier(destinationBucketName, destinationKey, uploadId))
            .withParam(partNumber)
            .withParam(matchingETagConstraints)
            .withParam(modifiedSince)
            .withParam(unmodifiedSince)
            .withParam(firstByte)
            .withParam(lastByte);

    }

    /**
     * <p>
     * Aborts a multipart upload. After a multipart upload is aborted, no additional parts can be uploaded using that upload ID.
     * </p>
     */
    public void abortMultipartUpload(@Config S3Configuration config,
                                     @Connection S3Connection connection,
                                     String bucketName,
                                     String key,
                                     String uploadId) {

        // Nothing is returned, so the builder's result is dropped. Once the abort goes through,
        // the same upload ID can take no further parts.
        newExecutionBuilder(config, connection)
            .execute((UploadService service, VersionedObjectIdentifier objectId) -> service.abortMultipartUpload(objectId))
            .withParam(new VersionedObjectIdentifier(bucketName, key, uploadId));

    }

    /**
     * <p>
     * Completes a multipart upload by assembling previously uploaded parts.
     * </p>
     * <p>
     * For each part in the list, you must provide the part number and the ETag value, returned after that part was uploaded.
     * </p>
     */
    public CompleteMultipartUploadResult completeMultipartUpload(@Config S3Configuration config,
                                                                 @Connection S3Connection connection,
                                                                 String bucketName,
                                                                 String key,
                                                                 String uploadId,
                                                                 @Summary("The list of part numbers and ETags that identify the individual parts of the multipart upload to complete.") @Content @DisplayName("Part ETags") List<PartETag> partETags) {

        // partETags is the message payload. Each entry pairs a part number with the ETag returned
        // when that part was uploaded. The list therefore comes from earlier uploadPart or
        // uploadPartCopy results made under the same bucket, key and upload ID.
        return newExecutionBuilder(config, connection)
            .execute((UploadService service, VersionedObjectIdentifier objectId, List<PartETag> partETagList) -> service
                .completeMultipartUpload(objectId, partETagList))
            .withParam(new VersionedObjectIdentifier(bucketName, key, uploadId))
            .withParam(partETags);

    }

    /**
     * <p>
     * Lists in-progress multipart uploads. An in-progress multipart upload is a multipart upload that has been initiated using the
     * Initiate Multipart Upload request, but has not yet been completed or aborted.
     * </p>
     */
    public MultipartUploadListing listMultipartUploads(@Config S3Configuration config,
                                                       @Connection S3Connection connection,
                                                       String bucketName,
                                                       @Summary("The optional delimiter parameter that causes multipart uploads for keys that contain the same string between the prefix and the first occurrence of the delimiter to be combined into a single result element") @Optional String delimiter,
                                                       @Summary("The optional encodingType parameter indicating the encoding method to be applied on the response.") @Optional String encodingType,
                                                       @Optional String keyMarker,
                                                       @Summary("The optional maximum number of uploads to return, or null if no maximum number of uploads has been set for this request.") @Optional Integer maxUploads,
                                                       @Summary("The optional prefix parameter that restricts the response to multipart uploads for keys that begin with the specified prefix.") @Optional String prefix,
                                                       @Optional String uploadIdMarker) {

        // The bucket name is passed as a plain string, not wrapped in an identifier, because the
        // listing is not tied to one key or upload. Five of the seven arguments are Strings, so a
        // swapped withParam line would compile unnoticed. keyMarker and uploadIdMarker in
        // particular must stay in the lambda's order. maxUploads may be null, meaning no maximum
        // is set for the request.
        return newExecutionBuilder(config, connection)
            .execute((UploadService service, String bucket, String delimiterText, String encodingName, String keyStart,
                      Integer maxCount, String prefixText, String uploadStart) -> service
                          .listMultipartUploads(bucket, delimiterText, encodingName, keyStart, maxCount, prefixText,
                                                uploadStart))
            .withParam(bucketName)
            .withParam(delimiter)
            .withParam(encodingType)
            .withParam(keyMarker)
            .withParam(maxUploads)
            .withParam(prefix)
            .withParam(uploadIdMarker);

    }

    /**
     * List the parts that have been uploaded for a specific multipart upload.
     *
     * <p>
     * This operation must include the upload ID, which you obtain by initiating the multipart upload. You can restrict the number
     * of parts returned by specifying the maxParts parameter, and continue a listing from a given part number marker.
     * </p>
     */
    public PartListing listParts(@Config S3Configuration config,
                                 @Connection S3Connection connection,
                                 @Summary("The name of the bucket containing the multipart upload whose parts are being listed.") String bucketName,
                                 String key,
                                 String uploadId,
                                 @Summary("The optional encodingType parameter indicating the encoding method to be applied on the response.") @Optional String encodingType,
                                 @Optional Integer maxParts,
                                 @Summary("The optional part number marker indicating where in the results to being listing parts.") @Optional Integer partNumberMarker) {

        // maxParts and partNumberMarker are both Integer and may both be null. Their withParam
        // lines must keep the lambda's order, since a swap would still compile and treat the limit
        // as the marker.
        return newExecutionBuilder(config, connection)
            .execute((UploadService service, VersionedObjectIdentifier objectId, String encodingName, Integer limit,
                      Integer numberMarker) -> service
                          .listParts(objectId, encodingName, limit, numberMarker))
            .withParam(new VersionedObjectIdentifier(bucketName, key, uploadId))
            .withParam(encodingType)
            .withParam(maxParts)
            .withParam(partNumberMarker);

    }
}
