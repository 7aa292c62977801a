/*
 * Implements S3 multipart uploads on the connection from the base service. initiateMultipartUpload
 * returns an upload id. Parts are then sent with uploadPart or copied with uploadPartCopy, and the
 * upload ends with completeMultipartUpload, which takes each part's ETag, or with
 * abortMultipartUpload. Every method after initiation reads that upload id from the versionId
 * field of a VersionedObjectIdentifier, so callers must store the id there. The remaining two
 * methods list open uploads and the parts of one upload.
 */
package org.mule.extension.s3.internal.service;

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
import java.util.Optional;

import org.mule.connectors.commons.template.service.DefaultConnectorService;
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
import org.mule.extension.s3.internal.operation.S3ModelFactory;
import org.mule.extension.s3.internal.parser.ObjectMetadataParser;
import org.mule.extension.s3.internal.parser.ObjectParser;
import org.mule.extension.s3.internal.util.DateUtils;

public class UploadServiceImpl extends
    DefaultConnectorService<S3Configuration, S3Connection>
    implements UploadService {

  /**
   * Used only in initiation, to turn the connector metadata group into SDK metadata.
   */
  private final ObjectParser<ObjectMetadataParameterGroup, ObjectMetadata> objectMetadataParser = new ObjectMetadataParser();

  public UploadServiceImpl(S3Configuration config, S3Connection connection) {
    super(config, connection);
  }

  @Override
  public String initiateMultipartUpload(
      ObjectIdentifier objectId,
      ObjectMetadataParameterGroup objectMetadata,
      CannedAccessControlList acl,
      String redirectLocation) {
    InitiateMultipartUploadRequest uploadRequest = new InitiateMultipartUploadRequest(
        objectId.getBucketName(),
        objectId.getKey());

    // The ACL is mapped by SDK constant name; acl must be non-null, and a name with no match
    // throws IllegalArgumentException.
    uploadRequest.setCannedACL(com.amazonaws.services.s3.model.CannedAccessControlList.valueOf(acl.toString()));

    // A null metadata group or null storage class leaves the SDK default. Otherwise the value is
    // mapped through fromValue, which throws on an unknown value.
    Optional.ofNullable(objectMetadata)
        .map(ObjectMetadataParameterGroup::getStorageClass)
        .filter(Objects::nonNull)
        .map(Object::toString)
        .map(StorageClass::fromValue)
        .ifPresent(uploadRequest::setStorageClass);

    Optional.ofNullable(objectMetadata)
        .map(this.objectMetadataParser::to)
        .ifPresent(uploadRequest::setObjectMetadata);

    uploadRequest.setRedirectLocation(redirectLocation);

    // The returned upload id must be passed back as the versionId of later calls for this object.
    return this.getConnection().initiateMultipartUpload(uploadRequest).getUploadId();
  }

  @Override
  public UploadPartResult uploadPart(
      VersionedObjectIdentifier objectId,
      Integer partNumber,
      Long partSize,
      String md5Digest,
      InputStream content,
      Long fileOffset,
      boolean isLastPart) {
    UploadPartRequest uploadPart = new UploadPartRequest();

    uploadPart.setBucketName(objectId.getBucketName());
    uploadPart.setKey(objectId.getKey());
    // The versionId field carries the upload id here, not an object version.
    uploadPart.setUploadId(objectId.getVersionId());
    // partNumber is unboxed into the request, so it must be non-null.
    uploadPart.setPartNumber(partNumber);
    // fileOffset and partSize are set only when given, so a null value is never unboxed into the
    // request.
    if (fileOffset != null) {
      uploadPart.setFileOffset(fileOffset);
    }
    uploadPart.setInputStream(content);
    // This flag marks the final part of the upload, which is the part S3 allows to be smaller than
    // the rest.
    uploadPart.setLastPart(isLastPart);
    uploadPart.setMd5Digest(md5Digest);
    if (partSize != null) {
      uploadPart.setPartSize(partSize);
    }

    return S3ModelFactory.wrapUploadPartResult(this.getConnection().uploadPart(uploadPart));
  }

  @Override
  public CopyPartResult uploadPartCopy(
      VersionedObjectIdentifier sourceObjectId,
      VersionedObjectIdentifier destinationObjectId,
      Integer partNumber,
      List<String> matchingETagConstraints,
      LocalDateTime modifiedSince,
      LocalDateTime unmodifiedSince,
      Long firstByte,
      Long lastByte) {
    CopyPartRequest copyPart = new CopyPartRequest();

    copyPart.setSourceBucketName(sourceObjectId.getBucketName());
    copyPart.setSourceKey(sourceObjectId.getKey());
    // The source's versionId is a real object version, while the destination's versionId at the
    // upload-id setter holds the upload id.
    copyPart.setSourceVersionId(sourceObjectId.getVersionId());
    copyPart.setDestinationBucketName(destinationObjectId.getBucketName());
    copyPart.setDestinationKey(destinationObjectId.getKey());
    copyPart.setUploadId(destinationObjectId.getVersionId());
    copyPart.setPartNumber(partNumber);
    // The byte range is inclusive at both ends. For example, firstByte 0 and lastByte 5242879 copy
    // the first 5 MiB, and with both null the whole source object is copied.
    copyPart.setFirstByte(firstByte);
    copyPart.setLastByte(lastByte);
    // Only a non-empty list becomes an ETag precondition; with one set, the copy happens only if
    // the source ETag matches one of them.
    if (matchingETagConstraints != null && !matchingETagConstraints.isEmpty()) {
      copyPart.setMatchingETagConstraints(matchingETagConstraints);
    }
    copyPart.setModifiedSinceConstraint(DateUtils.toDate(modifiedSince));
    copyPart.setUnmodifiedSinceConstraint(DateUtils.toDate(unmodifiedSince));

    return S3ModelFactory.wrapCopyPartResult(this.getConnection().copyPart(copyPart));
  }

  @Override
  public void abortMultipartUpload(VersionedObjectIdentifier objectId) {
    // The upload id comes from versionId; after the upload is aborted, that id cannot be used for
    // more parts.
    this.getConnection().abortMultipartUpload(
        new AbortMultipartUploadRequest(
            objectId.getBucketName(),
            objectId.getKey(),
            objectId.getVersionId()));
  }

  @Override
  public CompleteMultipartUploadResult completeMultipartUpload(
      VersionedObjectIdentifier objectId,
      List<PartETag> partETags) {
    // partETags must be non-null. Each pair keeps its part number and ETag in the list's order,
    // and S3 expects them in ascending part-number order.
    List<com.amazonaws.services.s3.model.PartETag> eTags = new ArrayList<>(partETags.size());
    for (PartETag tag : partETags) {
      eTags.add(new com.amazonaws.services.s3.model.PartETag(tag.getPartNumber(), tag.getEtag()));
    }

    CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest(
        objectId.getBucketName(),
        objectId.getKey(),
        objectId.getVersionId(),
        eTags);

    return S3ModelFactory.wrapCompleteMultipartUploadResult(
        this.getConnection().completeMultipartUpload(completeRequest));
  }

  @Override
  public MultipartUploadListing listMultipartUploads(
      String bucketName,
      String delimiter,
      String encodingType,
      String keyMarker,
      Integer maxUploads,
      String prefix,
      String uploadIdMarker) {
    // Every filter is copied as given, null included; keyMarker and uploadIdMarker together resume
    // a listing after the last upload already seen.
    ListMultipartUploadsRequest listRequest = new ListMultipartUploadsRequest(bucketName);

    listRequest.setDelimiter(delimiter);
    listRequest.setEncodingType(encodingType);
    listRequest.setKeyMarker(keyMarker);
    listRequest.setMaxUploads(maxUploads);
    listRequest.setPrefix(prefix);
    listRequest.setUploadIdMarker(uploadIdMarker);

    return S3ModelFactory.wrapMultipartUploadListing(
        this.getConnection().listMultipartUploads(listRequest));
  }

  @Override
  public PartListing listParts(
      VersionedObjectIdentifier objectId,
      String encodingType,
      Integer maxParts,
      Integer partNumberMarker) {
    // The upload id from versionId selects the upload whose parts are listed.
    ListPartsRequest listParts = new ListPartsRequest(
        objectId.getBucketName(),
        objectId.getKey(),
        objectId.getVersionId());

    listParts.setEncodingType(encodingType);
    // maxParts is set only when non-null, while partNumberMarker is passed as is to resume after
    // that part number.
    if (maxParts != null) {
      listParts.setMaxParts(maxParts);
    }
    listParts.setPartNumberMarker(partNumberMarker);

    return S3ModelFactory.wrapPartListing(this.getConnection().listParts(listParts));
  }

}
