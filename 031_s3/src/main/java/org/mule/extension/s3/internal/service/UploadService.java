/*
 * Declares the multipart upload calls: start an upload, add parts either from content or by
 * copying a byte range of another object, then complete or abort it, plus listing of uploads and
 * parts. initiateMultipartUpload takes a plain ObjectIdentifier and returns a string. Every later
 * call about that upload takes a VersionedObjectIdentifier, whose version slot carries the upload
 * id. uploadPart returns an ETag and part number, and completeMultipartUpload expects these back
 * as PartETag values.
 */
package org.mule.extension.s3.internal.service;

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

/**
 * Multipart upload calls; the identifier's version id carries the upload id.
 */
public interface UploadService extends S3Service {

  String initiateMultipartUpload(ObjectIdentifier objectId, ObjectMetadataParameterGroup objectMetadata,
                                 CannedAccessControlList acl, String redirectLocation);

  /**
   * The boxed Integer and Long parameters admit null, so an implementation must decide what a
   * missing part number, size, digest or offset means.
   */
  UploadPartResult uploadPart(VersionedObjectIdentifier objectId, Integer partNumber, Long partSize, String md5Digest,
                              InputStream content, Long fileOffset, boolean isLastPart);

  /**
   * firstByte and lastByte bound the range copied from the source; the dates are zone-less
   * LocalDateTime values, like those in the model classes.
   */
  CopyPartResult uploadPartCopy(VersionedObjectIdentifier sourceObjectId, VersionedObjectIdentifier destinationObjectId,
                                Integer partNumber, List<String> matchingETagConstraints, LocalDateTime modifiedSince,
                                LocalDateTime unmodifiedSince, Long firstByte, Long lastByte);

  void abortMultipartUpload(VersionedObjectIdentifier objectId);

  CompleteMultipartUploadResult completeMultipartUpload(VersionedObjectIdentifier objectId, List<PartETag> partETags);

  /**
   * Takes a bucket name instead of an identifier because it lists uploads across keys; keyMarker
   * and uploadIdMarker continue from an earlier page.
   */
  MultipartUploadListing listMultipartUploads(String bucketName, String delimiter, String encodingType, String keyMarker,
                                              Integer maxUploads, String prefix, String uploadIdMarker);

  /**
   * While the returned PartListing reports truncated, its nextPartNumberMarker is the
   * partNumberMarker to pass for the next page.
   */
  PartListing listParts(VersionedObjectIdentifier objectId, String encodingType, Integer maxParts, Integer partNumberMarker);
}
