/*
 * Carries out the object operations on the S3 connection from the base service by turning
 * connector types into AWS SDK requests and SDK results back into connector types. Enum values
 * cross between the two sides by name or value string, and an ObjectMetadataParser kept on the
 * instance converts metadata in both directions. Each operation makes at most one connection call.
 * The two listing operations make none, because they hand a prepared request to a paging provider.
 */
package org.mule.extension.s3.internal.service;

import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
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
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.mule.connectors.commons.template.service.DefaultConnectorService;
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

public class ObjectServiceImpl
    extends DefaultConnectorService<S3Configuration, S3Connection>
    implements ObjectService {

  /**
   * Converts metadata in both directions: to() builds SDK metadata for outgoing requests and
   * from() rebuilds the connector group from SDK responses.
   */
  private final ObjectParser<ObjectMetadataParameterGroup, ObjectMetadata> objectMetadataParser = new ObjectMetadataParser();

  /**
   * getConnection() in every method below returns the connection passed here.
   */
  public ObjectServiceImpl(S3Configuration config, S3Connection connection) {
    super(config, connection);
  }

  @Override
  public ObjectResult createObject(
      ObjectIdentifier objectId,
      InputStream objectContent,
      ObjectMetadataParameterGroup objectMetadata,
      CannedAccessControlList acl,
      String kmsMasterKey) {
    S3ObjectId s3ObjectId = new S3ObjectId(objectId.getBucketName(), objectId.getKey());

    PutObjectRequest request = new PutObjectRequest(
        objectId.getBucketName(),
        objectId.getKey(),
        objectContent,
        this.objectMetadataParser.to(objectMetadata));

    request.setBucketName(objectId.getBucketName());
    request.setKey(s3ObjectId.getKey());
    // The connector ACL is matched to the SDK enum by constant name, so a name with no match makes
    // valueOf throw IllegalArgumentException, and a null acl fails on toString.
    request.setCannedAcl(com.amazonaws.services.s3.model.CannedAccessControlList.valueOf(acl.toString()));

    // Use the configured KMS master key, if any.
    if (kmsMasterKey != null) {
      // Attaching these parameters with the key id makes S3 encrypt the upload with SSE-KMS under
      // that key.
      request.withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsMasterKey));
    }

    // objectMetadata is dereferenced here, so it must be non-null. The storage class is optional,
    // and when present its string is mapped by SDK value, so an unknown value throws before the
    // upload.
    Optional.ofNullable(objectMetadata.getStorageClass())
        .map(Object::toString)
        .map(StorageClass::fromValue)
        .ifPresent(request::setStorageClass);

    PutObjectResult result = this.getConnection().putObject(request);
    // The second slot holds the last-modified date in copyObject and is left null here; the
    // expiration time comes from S3's lifecycle rule, with the id of that rule last.
    return new ObjectResult(
        result.getETag(),
        null,
        result.getVersionId(),
        DateUtils.toLocalDateTime(result.getExpirationTime()),
        result.getExpirationTimeRuleId());
  }

  @Override
  public void deleteObject(VersionedObjectIdentifier objectId) {
    // isBlank treats null, "" and whitespace alike. A version id of "  " therefore takes the
    // unversioned deleteObject path below, and a real id removes only that version.
    if (!StringUtils.isBlank(objectId.getVersionId())) {
      this.getConnection().deleteVersion(
          objectId.getBucketName(),
          objectId.getKey(),
          objectId.getVersionId());
      return;
    }

    this.getConnection().deleteObject(objectId.getBucketName(), objectId.getKey());
  }

  @Override
  public void deleteObjects(String bucketName, List<KeyVersion> keys) {
    // A null or empty list returns without any call to the connection.
    if (keys == null || keys.isEmpty()) {
      return;
    }

    DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(bucketName);

    List<DeleteObjectsRequest.KeyVersion> deleteKeysRequest = new ArrayList<>();
    for (KeyVersion key : keys) {
      // Each key's value becomes the SDK key and its version the version id, in the order given.
      deleteKeysRequest.add(new DeleteObjectsRequest.KeyVersion(key.getValue(), key.getVersion()));
    }
    deleteObjectsRequest.setKeys(deleteKeysRequest);
    this.getConnection().deleteObjects(deleteObjectsRequest);
  }

  @Override
  public PagingProvider<S3Connection, S3ObjectSummary> listObjects(
      String bucketName,
      String prefix,
      String marker,
      String delimiter,
      Integer maxKeys,
      EncodingType encodingType) {
    // No request reaches S3 here: the prepared request is handed to the provider, and encodingType
    // must be non-null because getValue is called on it.
    return new ObjectListPagingProvider(new ListObjectsRequest(
        bucketName,
        prefix,
        marker,
        delimiter,
        maxKeys).withEncodingType(encodingType.getValue()));
  }

  @Override
  public PagingProvider<S3Connection, S3VersionSummary> listVersions(
      String bucketName,
      String prefix,
      String keyMarker,
      String versionIdMarker,
      String delimiter,
      Integer maxResults,
      EncodingType encodingType) {
    // Works like listObjects, adding versionIdMarker so paging can resume inside one key's
    // versions.
    return new VersionListPagingProvider(new ListVersionsRequest(
        bucketName,
        prefix,
        keyMarker,
        versionIdMarker,
        delimiter,
        maxResults)
            .withEncodingType(encodingType.getValue()));
  }

  /**
   * The storage class goes through SDK fromValue and back to a string, so a value S3 does not
   * recognise fails here instead of at the service.
   */
  @Override
  public void setObjectStorageClass(
      ObjectIdentifier objectId,
      org.mule.extension.s3.api.model.StorageClass storageClass) {
    // The CopyObjectRequest is used to change the storage class when the source and destination key is the same
    this.getConnection().copyObject(
        new CopyObjectRequest(
            objectId.getBucketName(),
            objectId.getKey(),
            objectId.getBucketName(),
            objectId.getKey())
                .withStorageClass(
                    com.amazonaws.services.s3.model.StorageClass
                        .fromValue(storageClass.toString())
                        .toString()));
  }

  @Override
  public Result<List<Grant>, AccessControlListAttributes> getObjectAcl(VersionedObjectIdentifier objectId) {
    // A null version id is passed through unchanged; S3ModelFactory splits the SDK ACL into grants
    // and attributes.
    return S3ModelFactory.wrapAccessControlList(
        this.getConnection().getObjectAcl(
            objectId.getBucketName(),
            objectId.getKey(),
            objectId.getVersionId()));
  }

  @Override
  public void setObjectAcl(VersionedObjectIdentifier objectId, Owner owner, List<Grant> grants) {
    // S3ModelFactory builds the SDK ACL from owner and grants before it is applied to the chosen
    // version.
    this.getConnection().setObjectAcl(
        objectId.getBucketName(),
        objectId.getKey(),
        objectId.getVersionId(),
        S3ModelFactory.unwrapAccessControlList(owner, grants));
  }

  @Override
  public ObjectResult copyObject(
      VersionedObjectIdentifier sourceObjectId,
      ObjectIdentifier destinationObjectId,
      CannedAccessControlList destinationAcl,
      org.mule.extension.s3.api.model.StorageClass destinationStorageClass,
      Map<String, String> destinationUserMetadata,
      LocalDateTime modifiedSince,
      LocalDateTime unmodifiedSince,
      String encryption,
      String contentType) {
    // A blank destination bucket means copy within the source bucket. For example, source bucket
    // "a", key "x.txt" with destination bucket "" and key "y.txt" copies to a/y.txt.
    CopyObjectRequest request = new CopyObjectRequest(
        sourceObjectId.getBucketName(),
        sourceObjectId.getKey(),
        sourceObjectId.getVersionId(),
        StringUtils.isBlank(destinationObjectId.getBucketName())
            ? sourceObjectId.getBucketName()
            : destinationObjectId.getBucketName(),
        destinationObjectId.getKey());

    // The ACL is mapped by constant name as in createObject; it is required, since toString is
    // called on it.
    request.setCannedAccessControlList(
        com.amazonaws.services.s3.model.CannedAccessControlList
            .valueOf(destinationAcl.toString()));

    Optional.ofNullable(destinationStorageClass)
        .map(Object::toString)
        .map(com.amazonaws.services.s3.model.StorageClass::fromValue)
        .ifPresent(request::setStorageClass);

    // A fresh, empty metadata object is always attached, so the encryption, content type and user
    // metadata set below are the only values it carries.
    request.setNewObjectMetadata(new ObjectMetadata());

    Optional.ofNullable(encryption)
        .ifPresent(request.getNewObjectMetadata()::setSSEAlgorithm);
    Optional.ofNullable(contentType)
        .ifPresent(request.getNewObjectMetadata()::setContentType);
    // An empty map is filtered out, so setUserMetadata is only called with at least one entry.
    Optional.ofNullable(destinationUserMetadata)
        .filter(value -> !value.isEmpty())
        .ifPresent(request.getNewObjectMetadata()::setUserMetadata);

    // These constraints make S3 perform the copy only if the source's last-modified time satisfies
    // them.
    request.setModifiedSinceConstraint(DateUtils.toDate(modifiedSince));
    request.setUnmodifiedSinceConstraint(DateUtils.toDate(unmodifiedSince));

    CopyObjectResult result = this.getConnection().copyObject(request);

    // Unlike createObject, this result fills the last-modified slot from the copy response.
    return new ObjectResult(
        result.getETag(),
        DateUtils.
            toLocalDateTime(result.getLastModifiedDate()),
        result.getVersionId(),
        DateUtils.toLocalDateTime(result.getExpirationTime()),
        result.getExpirationTimeRuleId());
  }

  @Override
  public String createObjectPresignedUri(
      ObjectIdentifier objectId,
      LocalDateTime expiration,
      String contentMd5,
      String contentType,
      HttpMethod method,
      SSEAlgorithm sseS3Encryption) {
    try {
      // The connector method is mapped by enum name, so it must match one of the SDK HttpMethod
      // constants, such as GET or PUT.
      GeneratePresignedUrlRequest presignedUrlRequest = new GeneratePresignedUrlRequest(
          objectId.getBucketName(),
          objectId.getKey(),
          com.amazonaws.HttpMethod.valueOf(method.name()));

      presignedUrlRequest.setExpiration(DateUtils.toDate(expiration));
      presignedUrlRequest.setContentMd5(contentMd5);
      presignedUrlRequest.setContentType(contentType);

      // The SSE algorithm is signed into the URL only when given; the MD5 and content type are set
      // even when null.
      if (sseS3Encryption != null) {
        presignedUrlRequest.setSSEAlgorithm(sseS3Encryption.toString());
      }
      // The SDK returns a URL; converting it to a URI can raise URISyntaxException, which is
      // reported under the malformed presigned-URL error type.
      return this.getConnection().generatePresignedUrl(presignedUrlRequest).toURI().toString();
    } catch (URISyntaxException e) {
      throw new ModuleException(e.getMessage(), S3ErrorType.INVALID_RESPONSE_PRESIGNEDURL_MALFORMED, e);
    }
  }

  @Override
  public Result<InputStream, S3ObjectAttributes> getObject(
      VersionedObjectIdentifier objectId,
      LocalDateTime modifiedSince,
      LocalDateTime unmodifiedSince) {
    // When date constraints are set and the object does not meet them, the SDK getObject returns
    // null instead of an object, which the chain below must handle.
    S3Object result = this.getConnection().getObject(
        new GetObjectRequest(
            objectId.getBucketName(),
            objectId.getKey(),
            objectId.getVersionId())
                .withModifiedSinceConstraint(DateUtils.toDate(modifiedSince))
                .withUnmodifiedSinceConstraint(DateUtils.toDate(unmodifiedSince)));

    // With a result and content, the builder gets the stream as output and attributes built from
    // the object, using parsed metadata or an empty group. A null result or null content falls
    // through to a bare builder with no output or attributes. The media type parses the stored
    // content type, such as "text/plain", and otherwise falls back to BINARY.
    return Optional.ofNullable(result)
        .map(S3Object::getObjectContent)
        .map(Result.<InputStream, S3ObjectAttributes>builder()::output)
        .map(builder -> builder.attributes(new S3ObjectAttributes(
            result.getKey(),
            result.getBucketName(),
            result.getRedirectLocation(),
            result.isRequesterCharged(),
            Optional.ofNullable(result.getObjectMetadata())
                .map(this.objectMetadataParser::from)
                .orElseGet(ObjectMetadataParameterGroup::new))))
        .orElseGet(Result::<InputStream, S3ObjectAttributes>builder)
        .mediaType(Optional.ofNullable(result)
            .map(S3Object::getObjectMetadata)
            .map(ObjectMetadata::getContentType)
            .map(MediaType::parse)
            .orElse(MediaType.BINARY))
        .build();
  }

  @Override
  public ObjectMetadataParameterGroup getObjectMetadata(VersionedObjectIdentifier objectId) {
    // Only the metadata is fetched for the given version, without the content stream, and it is
    // then parsed into the connector group.
    ObjectMetadata metadata = this.getConnection()
        .getObjectMetadata(new GetObjectMetadataRequest(objectId.getBucketName(), objectId.getKey(), objectId.getVersionId()));
    return this.objectMetadataParser.from(metadata);
  }

}
