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

/**
 * Service layer for all object related operations
 */
public interface ObjectService extends S3Service {

  /**
   * Allows you to create an object.
   */
  ObjectResult createObject(ObjectIdentifier objectId, InputStream objectContent, ObjectMetadataParameterGroup objectMetadata,
                            CannedAccessControlList acl, String kmsMasterKey);

  /**
   * Allows you to delete an object from a bucket.
   */
  void deleteObject(VersionedObjectIdentifier objectId);

  /**
   * Allows you to delete multiple objects from a bucket including multiple versions.
   */
  void deleteObjects(String bucketName, List<KeyVersion> keys);

  /**
   * Lists the objects for the specified bucket.
   */
  PagingProvider<S3Connection, S3ObjectSummary> listObjects(String bucketName, String prefix, String marker, String delimiter,
                                                            Integer maxKeys, EncodingType encodingType);

  /**
   * Returns a paginated list of all versions of all objects in a bucket.
   */
  PagingProvider<S3Connection, S3VersionSummary> listVersions(String bucketName, String prefix, String keyMarker,
                                                              String versionIdMarker, String delimiter,
                                                              Integer maxResults, EncodingType encodingType);

  /**
   * Sets the storage class of an existing object.
   */
  void setObjectStorageClass(ObjectIdentifier objectId, StorageClass storageClass);

  /**
   * Gets the Access Control List (ACL) for an object version.
   */
  Result<List<Grant>, AccessControlListAttributes> getObjectAcl(VersionedObjectIdentifier objectId);

  /**
   * Sets the Access Control List (ACL) for an object version.
   */
  void setObjectAcl(VersionedObjectIdentifier objectId, Owner owner, List<Grant> grants);

  /**
   * Create a new object as a copy of an existing object.
   */
  ObjectResult copyObject(VersionedObjectIdentifier sourceObjectId, ObjectIdentifier destinationObjectId,
                          CannedAccessControlList destinationAcl, StorageClass destinationStorageClass,
                          Map<String, String> destinationUserMetadata, LocalDateTime modifiedSince, LocalDateTime unmodifiedSince,
                          String encryption, String contentType);

  /**
   * Creates a URI that will allow a client access to an S3 object using a pre-signed URL, for a given client method and
   * expiration time.
   */
  String createObjectPresignedUri(ObjectIdentifier objectId, LocalDateTime expiration, String contentMd5, String contentType,
                                  HttpMethod method, SSEAlgorithm sseS3Encryption);

  /**
   * Retrieves an object from Amazon S3.
   */
  Result<InputStream, S3ObjectAttributes> getObject(VersionedObjectIdentifier objectId, LocalDateTime modifiedSince,
                                                    LocalDateTime unmodifiedSince);
}
