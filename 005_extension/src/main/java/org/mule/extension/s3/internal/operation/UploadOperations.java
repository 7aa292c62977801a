/*
 * Exposes the S3 multipart upload lifecycle as separate operations. initiateMultipartUpload
 * returns an upload ID. uploadPart and uploadPartCopy then add numbered parts under that ID.
 * completeMultipartUpload joins the parts using their ETags, while abortMultipartUpload discards
 * them. The two list operations page through uploads still in progress and their parts. Each
 * method builds an AWS SDK request from its parameters, sends it through the sync client that
 * getSyncClient returns for the connection, and converts the SDK response into the extension's
 * model types through S3ModelFactory. No state is kept between calls, so callers must carry the
 * upload ID, bucket and key from one operation to the next.
 */
package org.mule.extension.s3.internal.operation;

import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CopyPartRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.model.UploadPartRequest;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.mule.extension.s3.api.group.ObjectMetadataParameterGroup;
import org.mule.extension.s3.api.model.CannedAccessControlList;
import org.mule.extension.s3.api.model.CompleteMultipartUploadResult;
import org.mule.extension.s3.api.model.CopyPartResult;
import org.mule.extension.s3.api.model.MultipartUploadListing;
import org.mule.extension.s3.api.model.PartETag;
import org.mule.extension.s3.api.model.PartListing;
import org.mule.extension.s3.api.model.UploadPartResult;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.error.S3ErrorTypeProvider;
import org.mule.extension.s3.internal.parser.ObjectMetadataParser;
import org.mule.extension.s3.internal.parser.ObjectParser;
import org.mule.extension.s3.internal.provider.S3Client;
import org.mule.extension.s3.internal.util.DateUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

@Throws(S3ErrorTypeProvider.class)
public class UploadOperations extends S3Operations {

  /**
   * Turns the metadata parameter group into SDK ObjectMetadata; one parser instance is shared by
   * every initiateMultipartUpload call on this object.
   */
  private final ObjectParser<ObjectMetadataParameterGroup, ObjectMetadata> objectMetadataParser = new ObjectMetadataParser();

  /**
   * Initiates a multipart upload and returns an upload ID.
   */
  @MediaType("text/plain")
  public String initiateMultipartUpload(@Config S3Configuration config,
                                        @Connection S3Client client,
                                        String bucketName,
                                        String key,
                                        @Placement(
                                            order = 9) @Optional ObjectMetadataParameterGroup objectMetadata,
                                        @DisplayName("Canned ACL") @Optional(
                                            defaultValue = "PRIVATE") CannedAccessControlList acl,
                                        @Optional String redirectLocation) {
    InitiateMultipartUploadRequest uploadRequest = new InitiateMultipartUploadRequest(bucketName, key);
    // The extension's ACL enum is mapped to the SDK enum by constant name, so both enums must keep
    // matching names; a name unknown to the SDK makes valueOf throw IllegalArgumentException.
    uploadRequest.setCannedACL(com.amazonaws.services.s3.model.CannedAccessControlList.valueOf(acl.toString()));
    // A storage class is set only when a metadata group is given and its storage class is
    // non-null; its text is parsed by StorageClass.fromValue, which throws for text that is not an
    // SDK storage class value.
    java.util.Optional.ofNullable(objectMetadata).map(ObjectMetadataParameterGroup::getStorageClass)
        .filter(Objects::nonNull).map(Object::toString).map(StorageClass::fromValue)
        .ifPresent(uploadRequest::setStorageClass);
    // When objectMetadata is null no metadata is attached and the request keeps the SDK's default.
    java.util.Optional.ofNullable(objectMetadata).map(objectMetadataParser::to)
        .ifPresent(uploadRequest::setObjectMetadata);
    uploadRequest.setRedirectLocation(redirectLocation);
    // Only the upload ID is returned; every later part, complete, abort or listParts call needs it
    // together with the same bucket and key.
    return getSyncClient(client).initiateMultipartUpload(uploadRequest).getUploadId();
  }

  /**
   * Uploads one numbered part of the stream to an upload started by initiateMultipartUpload; S3
   * accepts part numbers 1 to 10,000, and a part reusing a number replaces the earlier one.
   */
  public UploadPartResult uploadPart(@Config S3Configuration config,
                                     @Connection S3Client client,
                                     String bucketName,
                                     String key,
                                     String uploadId,
                                     Integer partNumber,
                                     Long partSize,
                                     @Optional String md5Digest,
                                     @Content InputStream content,
                                     @Optional Long fileOffset,
                                     @Optional(defaultValue = "false") boolean isLastPart) {
    UploadPartRequest uploadPart = new UploadPartRequest();
    uploadPart.setBucketName(bucketName);
    uploadPart.setKey(key);
    uploadPart.setUploadId(uploadId);
    uploadPart.setPartNumber(partNumber);
    // setFileOffset takes a primitive long, so the null check avoids an unboxing
    // NullPointerException and leaves the SDK default when no offset is given.
    if (fileOffset != null) {
      uploadPart.setFileOffset(fileOffset);
    }
    uploadPart.setInputStream(content);
    uploadPart.setLastPart(isLastPart);
    uploadPart.setMd5Digest(md5Digest);
    // Same guard for the primitive setPartSize; when given, it declares this part's size in bytes.
    if (partSize != null) {
      uploadPart.setPartSize(partSize);
    }
    // S3 returns an ETag for each uploaded part; callers must keep it with the part number to
    // build the list for completeMultipartUpload.
    return S3ModelFactory.wrapUploadPartResult(getSyncClient(client).uploadPart(uploadPart));
  }

  /**
   * Fills one part of an upload by copying from an existing object, optionally a byte range of it
   * and only if the ETag and date preconditions hold, instead of sending content.
   */
  public CopyPartResult uploadPartCopy(@Config S3Configuration config,
                                       @Connection S3Client client,
                                       String sourceBucketName,
                                       String sourceKey,
                                       @Optional String sourceVersionId,
                                       String destinationBucketName,
                                       String destinationKey,
                                       String uploadId,
                                       Integer partNumber,
                                       @DisplayName("Matching ETag Constraints") @Optional List<String> matchingETagConstraints,
                                       @Optional LocalDateTime modifiedSince,
                                       @Optional LocalDateTime unmodifiedSince,
                                       @Optional Long firstByte,
                                       @Optional Long lastByte) {
    CopyPartRequest copyPart = new CopyPartRequest();
    copyPart.setSourceBucketName(sourceBucketName);
    copyPart.setSourceKey(sourceKey);
    copyPart.setSourceVersionId(sourceVersionId);
    copyPart.setUploadId(uploadId);
    copyPart.setPartNumber(partNumber);
    copyPart.setDestinationBucketName(destinationBucketName);
    copyPart.setDestinationKey(destinationKey);
    // Both bounds are passed as given; when both are null no range is set and the whole source
    // object is copied.
    copyPart.setFirstByte(firstByte);
    copyPart.setLastByte(lastByte);
    // An empty list is treated like null, so no ETag constraint is added to the request.
    if (matchingETagConstraints != null && !matchingETagConstraints.isEmpty()) {
      copyPart.setMatchingETagConstraints(matchingETagConstraints);
    }
    // DateUtils.toDate converts the LocalDateTime values because the SDK constraint setters take
    // java.util.Date.
    copyPart.setModifiedSinceConstraint(DateUtils.toDate(modifiedSince));
    copyPart.setUnmodifiedSinceConstraint(DateUtils.toDate(unmodifiedSince));
    return S3ModelFactory.wrapCopyPartResult(getSyncClient(client).copyPart(copyPart));
  }

  public void abortMultipartUpload(@Config S3Configuration config,
                                   @Connection S3Client client,
                                   String bucketName,
                                   String key,
                                   String uploadId) {
    // Aborting frees the parts already stored for this upload ID; the ID cannot be used for
    // further parts or completion afterwards.
    getSyncClient(client).abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, key, uploadId));
  }

  public CompleteMultipartUploadResult completeMultipartUpload(@Config S3Configuration config,
                                                               @Connection S3Client client,
                                                               String bucketName,
                                                               String key,
                                                               String uploadId,
                                                               @Content @DisplayName("Part ETags") List<PartETag> partETags) {
    // Converts each extension PartETag to the SDK type, keeping list order; for example
    // [{1,"a"},{2,"b"}] gives two SDK tags in that order. The list is not sorted here, and S3
    // requires ascending part numbers, so callers must supply them in order. A null list throws
    // NullPointerException at size().
    List<com.amazonaws.services.s3.model.PartETag> eTags = new ArrayList<>(partETags.size());
    for (PartETag tag : partETags) {
      eTags.add(new com.amazonaws.services.s3.model.PartETag(tag.getPartNumber(), tag.getEtag()));
    }
    CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest(bucketName, key, uploadId, eTags);
    return S3ModelFactory.wrapCompleteMultipartUploadResult(getSyncClient(client)
        .completeMultipartUpload(completeRequest));
  }

  public MultipartUploadListing listMultipartUploads(@Config S3Configuration config,
                                                     @Connection S3Client client,
                                                     String bucketName,
                                                     @Optional String delimiter,
                                                     @Optional String encodingType,
                                                     @Optional String keyMarker,
                                                     @Optional Integer maxUploads,
                                                     @Optional String prefix,
                                                     @Optional String uploadIdMarker) {
    // Optional filters are copied as given; null values leave them unset. To get the next page,
    // callers pass the key and upload ID markers from the previous listing.
    ListMultipartUploadsRequest listRequest = new ListMultipartUploadsRequest(bucketName);
    listRequest.setDelimiter(delimiter);
    listRequest.setEncodingType(encodingType);
    listRequest.setKeyMarker(keyMarker);
    listRequest.setMaxUploads(maxUploads);
    listRequest.setPrefix(prefix);
    listRequest.setUploadIdMarker(uploadIdMarker);
    return S3ModelFactory.wrapMultipartUploadListing(getSyncClient(client).listMultipartUploads(listRequest));
  }

  public PartListing listParts(@Config S3Configuration config,
                               @Connection S3Client client,
                               String bucketName,
                               String key,
                               String uploadId,
                               @Optional String encodingType,
                               @Optional Integer maxParts,
                               @Optional Integer partNumberMarker) {
    ListPartsRequest listParts = new ListPartsRequest(bucketName, key, uploadId);
    listParts.setEncodingType(encodingType);
    // setMaxParts takes a primitive int, so it is only called when a value is present; otherwise
    // S3 applies its own page size.
    if (maxParts != null) {
      listParts.setMaxParts(maxParts);
    }
    // setPartNumberMarker accepts null, so no guard is needed; listing starts after this part
    // number.
    listParts.setPartNumberMarker(partNumberMarker);
    return S3ModelFactory.wrapPartListing(getSyncClient(client).listParts(listParts));
  }

}
