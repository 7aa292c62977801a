/*
 * Declares the object-level operations on S3 that the connector offers: upload, delete, list,
 * storage class, access control lists, copy, presigned links, download and metadata lookup.
 * Objects are addressed either by bucket and key or, for calls that can act on one version, by
 * bucket, key and version id. The two listing calls return paging providers that are handed an
 * S3Connection for each page, so callers receive a lazy source of summaries instead of one full
 * listing.
 */
package org.mule.extension.s3.internal.service;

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
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

public interface ObjectService extends S3Service {

  /**
   * Stores the stream under the identifier with the given metadata and canned ACL, using the KMS
   * key for server-side encryption when one is supplied, and returns the resulting object details.
   */
  ObjectResult createObject(
      ObjectIdentifier objectId,
      InputStream objectContent,
      ObjectMetadataParameterGroup objectMetadata,
      CannedAccessControlList acl,
      String kmsMasterKey);

  void deleteObject(VersionedObjectIdentifier objectId);

  void deleteObjects(String bucketName, List<KeyVersion> keys);

  /**
   * Marker, delimiter, maxKeys and encodingType shape the listing request; pages come from the
   * returned provider, not from this call.
   */
  PagingProvider<S3Connection, S3ObjectSummary> listObjects(
      String bucketName,
      String prefix,
      String marker,
      String delimiter,
      Integer maxKeys,
      EncodingType encodingType);

  /**
   * Listing continues after keyMarker and versionIdMarker, so both mark the last key and version
   * already seen.
   */
  PagingProvider<S3Connection, S3VersionSummary> listVersions(
      String bucketName,
      String prefix,
      String keyMarker,
      String versionIdMarker,
      String delimiter,
      Integer maxResults,
      EncodingType encodingType);

  void setObjectStorageClass(ObjectIdentifier objectId, StorageClass storageClass);

  /**
   * The result pairs the list of grants with the ACL attributes, such as its owner.
   */
  Result<List<Grant>, AccessControlListAttributes> getObjectAcl(VersionedObjectIdentifier objectId);

  void setObjectAcl(VersionedObjectIdentifier objectId, Owner owner, List<Grant> grants);

  /**
   * The source can name a version, while the destination has only a bucket and key; the two dates
   * make the copy conditional on the source's last-modified time.
   */
  ObjectResult copyObject(
      VersionedObjectIdentifier sourceObjectId,
      ObjectIdentifier destinationObjectId,
      CannedAccessControlList destinationAcl,
      StorageClass destinationStorageClass,
      Map<String, String> destinationUserMetadata,
      LocalDateTime modifiedSince,
      LocalDateTime unmodifiedSince,
      String encryption,
      String contentType);

  /**
   * Returns a time-limited URI for the given HTTP method; the MD5, content type and encryption
   * become part of what the signature covers.
   */
  String createObjectPresignedUri(
      ObjectIdentifier objectId,
      LocalDateTime expiration,
      String contentMd5,
      String contentType,
      HttpMethod method,
      SSEAlgorithm sseS3Encryption);

  /**
   * The output is the object's content stream, and the attributes describe the object and its
   * metadata.
   */
  Result<InputStream, S3ObjectAttributes> getObject(
      VersionedObjectIdentifier objectId,
      LocalDateTime modifiedSince,
      LocalDateTime unmodifiedSince);

  ObjectMetadataParameterGroup getObjectMetadata(VersionedObjectIdentifier objectId);

}
