/*
 * Carries out object operations by building AWS SDK requests from connector parameters, sending
 * them on the client taken from the current connection, and turning the SDK results into connector
 * models. Metadata goes through the shared ObjectMetadataParser, and ACLs and summaries go through
 * S3ModelFactory. The two list operations send nothing themselves. They return paging providers
 * that issue their requests once the runtime asks for pages. Connector enums reach the SDK by name
 * or string value, so their names and values have to match the SDK's.
 */
package org.mule.extension.s3.internal.service;

import static java.util.Optional.ofNullable;

import com.amazonaws.services.s3.AmazonS3;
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

import org.apache.commons.lang.StringUtils;
import org.mule.connectors.commons.template.service.DefaultConnectorService;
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
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.error.S3ErrorType;
import org.mule.extension.s3.internal.operation.S3ModelFactory;
import org.mule.extension.s3.internal.operation.paging.ObjectListPagingProvider;
import org.mule.extension.s3.internal.operation.paging.VersionListPagingProvider;
import org.mule.extension.s3.internal.parser.ObjectMetadataParser;
import org.mule.extension.s3.internal.parser.ObjectParser;
import org.mule.extension.s3.internal.util.DateUtils;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;

/**
 * Default implementation of {@link ObjectService}
 */
public class ObjectServiceImpl extends DefaultConnectorService<S3Configuration, S3Connection> implements ObjectService {

  /**
   * Shared by createObject, which converts metadata to SDK form, and getObject, which converts it
   * back.
   */
  private final ObjectParser<ObjectMetadataParameterGroup, ObjectMetadata> objectMetadataParser;

  public ObjectServiceImpl(S3Configuration config, S3Connection connection) {
    super(config, connection);
    this.objectMetadataParser = new ObjectMetadataParser();
  }

  /**
   * The client is read from the connection on every call, never cached on this service.
   */
  private AmazonS3 getS3Client() {
    return getConnection().getAwsClient();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ObjectResult createObject(ObjectIdentifier objectId, InputStream objectContent, ObjectMetadataParameterGroup objectMetadata,
                                   CannedAccessControlList acl, String kmsMasterKey) {
    // Built only to supply the key set on the request a few lines below.
    S3ObjectId s3ObjectId = new S3ObjectId(objectId.getBucketName(), objectId.getKey());

    // The metadata group is converted before sending, so only its non-null fields, and a non-zero
    // length, reach the request.
    PutObjectRequest request =
        new PutObjectRequest(objectId.getBucketName(), objectId.getKey(), objectContent,
                             objectMetadataParser.to(objectMetadata));
    request.setBucketName(objectId.getBucketName());
    request.setKey(s3ObjectId.getKey());
    // The canned ACL is mapped by constant name, so acl cannot be null and its name must exist in
    // the SDK enum, or valueOf throws.
    request.setCannedAcl(com.amazonaws.services.s3.model.CannedAccessControlList.valueOf(acl.toString()));

    // With no KMS key, no SSE-KMS parameters are added, and any encryption comes only from the
    // metadata's SSE algorithm.
    if (kmsMasterKey != null) {
      request.withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsMasterKey));
    }

    // The storage class is taken from the metadata group and mapped by string value; when it is
    // absent, the request carries no storage class.
    ofNullable(objectMetadata.getStorageClass())
        .map(Object::toString)
        .map(StorageClass::fromValue)
        .ifPresent(request::setStorageClass);

    PutObjectResult result = getS3Client().putObject(request);

    // Only the ETag and version id are returned; the last-modified date stays unset here.
    ObjectResult objectResult = new ObjectResult();
    objectResult.setEtag(result.getETag());
    objectResult.setVersionId(result.getVersionId());

    return objectResult;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteObject(VersionedObjectIdentifier objectId) {
    // A null, empty or whitespace-only version id deletes by key alone. A non-blank id such as
    // "3HL4kqtJ" deletes only that version.
    if (!StringUtils.isBlank(objectId.getVersionId())) {
      getS3Client().deleteVersion(objectId.getBucketName(), objectId.getKey(), objectId.getVersionId());
    } else {
      getS3Client().deleteObject(objectId.getBucketName(), objectId.getKey());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteObjects(String bucketName, List<KeyVersion> keys) {
    // A null or empty list sends no request at all.
    if (keys != null && !keys.isEmpty()) {
      DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(bucketName);
      List<DeleteObjectsRequest.KeyVersion> deleteKeysRequest = new ArrayList<>();

      for (KeyVersion key : keys) {
        // Each connector key is copied as a key and version pair into the SDK's form.
        deleteKeysRequest.add(new DeleteObjectsRequest.KeyVersion(key.getValue(), key.getVersion()));
      }
      deleteObjectsRequest.setKeys(deleteKeysRequest);

      getS3Client().deleteObjects(deleteObjectsRequest);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PagingProvider<S3Connection, S3ObjectSummary> listObjects(String bucketName, String prefix, String marker,
                                                                   String delimiter, Integer maxKeys,
                                                                   EncodingType encodingType) {
    // No request is sent here; the provider sends it on its first page. encodingType is
    // dereferenced, so it must be non-null.
    return new ObjectListPagingProvider(new ListObjectsRequest(bucketName, prefix, marker, delimiter,
                                                               maxKeys).withEncodingType(encodingType.getValue()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PagingProvider<S3Connection, S3VersionSummary> listVersions(String bucketName, String prefix, String keyMarker,
                                                                     String versionIdMarker, String delimiter, Integer maxResults,
                                                                     EncodingType encodingType) {
    // Same as listObjects: the request goes out lazily from the provider, and encodingType must be
    // non-null.
    return new VersionListPagingProvider(new ListVersionsRequest(bucketName, prefix, keyMarker, versionIdMarker, delimiter,
                                                                 maxResults).withEncodingType(encodingType.getValue()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setObjectStorageClass(ObjectIdentifier objectId, org.mule.extension.s3.api.model.StorageClass storageClass) {
    // The connector storage class is mapped through its string value, so that value must match an
    // SDK storage class.
    getS3Client().changeObjectStorageClass(objectId.getBucketName(), objectId.getKey(),
                                           StorageClass.fromValue(storageClass.toString()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Result<List<Grant>, AccessControlListAttributes> getObjectAcl(VersionedObjectIdentifier objectId) {
    // The version id is passed through unchanged, and S3ModelFactory splits the SDK ACL into the
    // grant list and its attributes.
    return S3ModelFactory.wrapAccessControlList(getS3Client().getObjectAcl(objectId.getBucketName(), objectId.getKey(),
                                                                           objectId.getVersionId()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setObjectAcl(VersionedObjectIdentifier objectId, Owner owner, List<Grant> grants) {
    // The owner and grants are put back together into an SDK ACL before being set on the given
    // object version.
    getS3Client().setObjectAcl(objectId.getBucketName(), objectId.getKey(), objectId.getVersionId(),
                               S3ModelFactory.unwrapAccessControlList(owner, grants));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ObjectResult copyObject(VersionedObjectIdentifier sourceObjectId, ObjectIdentifier destinationObjectId,
                                 CannedAccessControlList destinationAcl,
                                 org.mule.extension.s3.api.model.StorageClass destinationStorageClass,
                                 Map<String, String> destinationUserMetadata, LocalDateTime modifiedSince,
                                 LocalDateTime unmodifiedSince, String encryption, String contentType) {
    // A blank destination bucket means a copy within the source bucket. Source a/x.txt with
    // destination bucket "" and key y.txt gives a/y.txt.
    CopyObjectRequest request =
        new CopyObjectRequest(sourceObjectId.getBucketName(), sourceObjectId.getKey(), sourceObjectId.getVersionId(),
                              StringUtils.isBlank(destinationObjectId.getBucketName()) ? sourceObjectId.getBucketName()
                                  : destinationObjectId.getBucketName(),
                              destinationObjectId.getKey());
    // The ACL is mapped by constant name, so destinationAcl must be non-null.
    request.setCannedAccessControlList(com.amazonaws.services.s3.model.CannedAccessControlList
        .valueOf(destinationAcl.toString()));

    ofNullable(destinationStorageClass)
        .map(Object::toString)
        .map(StorageClass::fromValue)
        .ifPresent(request::setStorageClass);

    // Giving the request new metadata makes the SDK replace the source metadata instead of copying
    // it. The copy therefore carries only the encryption, content type and user metadata set
    // below.
    request.setNewObjectMetadata(new ObjectMetadata());
    ofNullable(encryption).ifPresent(request.getNewObjectMetadata()::setSSEAlgorithm);
    ofNullable(contentType).ifPresent(request.getNewObjectMetadata()::setContentType);
    // An empty user-metadata map is treated like null and leaves the new metadata's user map
    // unset.
    ofNullable(destinationUserMetadata)
        .filter(value -> !value.isEmpty())
        .ifPresent(request.getNewObjectMetadata()::setUserMetadata);

    ConditionalConstraints conditionalConstraints = new ConditionalConstraints();
    conditionalConstraints.setModifiedSince(modifiedSince);
    conditionalConstraints.setModifiedSince(unmodifiedSince);
    // The date conditions placed on the SDK request come straight from the two parameters, each
    // converted through DateUtils.
    request.setModifiedSinceConstraint(DateUtils.toDate(modifiedSince));
    request.setUnmodifiedSinceConstraint(DateUtils.toDate(unmodifiedSince));

    CopyObjectResult result = getS3Client().copyObject(request);
    // Unlike createObject, this result also carries the last-modified date of the new copy.
    ObjectResult objectResult = new ObjectResult();
    objectResult.setEtag(result.getETag());
    objectResult.setLastModifiedDate(DateUtils.toLocalDateTime(result.getLastModifiedDate()));
    objectResult.setVersionId(result.getVersionId());

    return objectResult;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String createObjectPresignedUri(ObjectIdentifier objectId, LocalDateTime expiration, String contentMd5,
                                         String contentType, HttpMethod method, SSEAlgorithm sseS3Encryption) {
    // Only the URL-to-URI conversion throws a checked exception; it is rethrown as a
    // ModuleException with the malformed-presigned-URL error type.
    try {
      GeneratePresignedUrlRequest presignedUrlRequest =
          new GeneratePresignedUrlRequest(objectId.getBucketName(), objectId.getKey(),
                                          com.amazonaws.HttpMethod.valueOf(method.name()));
      presignedUrlRequest.setExpiration(DateUtils.toDate(expiration));
      presignedUrlRequest.setContentMd5(contentMd5);
      presignedUrlRequest.setContentType(contentType);

      // With no SSE algorithm, the presigned URL carries no server-side encryption parameter.
      if (sseS3Encryption != null) {
        presignedUrlRequest.setSSEAlgorithm(sseS3Encryption.toString());
      }

      // The URL is signed by the client, then converted to a URI and returned as text.
      return getS3Client().generatePresignedUrl(presignedUrlRequest).toURI().toString();
    } catch (URISyntaxException e) {
      throw new ModuleException(e.getMessage(), S3ErrorType.INVALID_RESPONSE_PRESIGNEDURL_MALFORMED, e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Result<InputStream, S3ObjectAttributes> getObject(VersionedObjectIdentifier objectId,
                                                           LocalDateTime modifiedSince, LocalDateTime unmodifiedSince) {
    // The SDK returns null when the modified-since or unmodified-since condition is not met, and
    // the chain below handles that case.
    S3Object result =
        getS3Client().getObject(new GetObjectRequest(objectId.getBucketName(), objectId.getKey(), objectId.getVersionId())
            .withModifiedSinceConstraint(DateUtils.toDate(modifiedSince))
            .withUnmodifiedSinceConstraint(DateUtils.toDate(unmodifiedSince)));

    // With a null result, the builder that comes back is empty, with neither output nor
    // attributes, but it still gets the binary media type. Otherwise the content stream becomes
    // the output, and the attributes hold key, bucket, redirect, requester-charged and the parsed
    // metadata. When the SDK gives no metadata, an empty group is used.
    return ofNullable(result)
        .map(S3Object::getObjectContent)
        .map(Result.<InputStream, S3ObjectAttributes>builder()::output)
        .map(builder -> builder.attributes(new S3ObjectAttributes(result.getKey(), result.getBucketName(),
                                                                  result.getRedirectLocation(), result.isRequesterCharged(),
                                                                  ofNullable(result.getObjectMetadata())
                                                                      .map(objectMetadataParser::from)
                                                                      .orElseGet(ObjectMetadataParameterGroup::new))))
        .orElseGet(Result::builder)
        .mediaType(MediaType.BINARY)
        .build();
  }

}
