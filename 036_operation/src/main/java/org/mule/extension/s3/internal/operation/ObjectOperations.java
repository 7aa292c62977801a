/*
 * Exposes single-object S3 actions as Mule operations: create, copy, read, delete, change ACLs and
 * storage class, build presigned URIs, and list objects or versions. Each method follows the same
 * pattern. Where a bucket and key are involved, it bundles them into an ObjectIdentifier or
 * VersionedObjectIdentifier. It then asks the inherited newExecutionBuilder for a builder, names
 * the ObjectService method to run with a method reference, and supplies the remaining arguments
 * through chained withParam calls. The two listing methods differ: they take no config or
 * connection and return a PagingProvider instead of a direct result.
 */
package org.mule.extension.s3.internal.operation;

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
import org.mule.extension.s3.internal.config.S3Configuration;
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
 * Operations to deal with S3 objects.
 * 
 */
@Throws(S3ErrorTypeProvider.class)
public class ObjectOperations extends S3Operations<ObjectService> {

	/**
	 * The service is not passed in. Instead, a constructor reference to ObjectServiceImpl is
	 * handed to S3Operations, which decides when and how service instances are made from it.
	 */
	public ObjectOperations() {
		super(ObjectServiceImpl::new);
	}

	/**
	 * Create a new S3 object within the specified bucket with the given key using
	 * the desired content. Object metadata and ACL may be provided as well.
	 * 
	 */
	public ObjectResult createObject(@Config S3Configuration config, @Connection S3Connection connection,
			String bucketName, String key,
			@Summary("The content to be uploaded to S3, capable of creating a {@link PutObjectRequest}.") @Content InputStream objectContent,
			@Summary("The additional information about the new object being created, such as content type & encoding, etc.") @ParameterGroup(name = "Metadata") ObjectMetadataParameterGroup objectMetadata,
			@DisplayName("Canned ACL") @Optional(defaultValue = "PRIVATE") CannedAccessControlList acl,
			@Optional String kmsMasterKey) {
		// The bucket and key are combined into one ObjectIdentifier, followed by the stream,
		// metadata group, ACL and KMS key. Keep the order of the withParam calls aligned with the
		// parameters of ObjectService::createObject. The ACL falls back to PRIVATE when left
		// unset, while kmsMasterKey stays null. As the return type shows, the value produced by
		// the last withParam is the ObjectResult handed back to the flow.
		return newExecutionBuilder(config, connection)
				.execute(ObjectService::createObject)
				.withParam(new ObjectIdentifier(bucketName, key)).withParam(objectContent).withParam(objectMetadata)
				.withParam(acl).withParam(kmsMasterKey);
	}

	/**
	 * Delete the specified object in the specified bucket.
	 * 
	 */
	public void deleteObject(@Config S3Configuration config, @Connection S3Connection connection, String bucketName,
			String key, @Optional String versionId) {
		// versionId is optional, so the VersionedObjectIdentifier carries null when the caller
		// gives none, and the service decides what that targets. Because the method is void,
		// whatever the final withParam returns is discarded, and nothing reports the outcome to
		// the flow except a thrown error.
		newExecutionBuilder(config, connection).execute(ObjectService::deleteObject)
				.withParam(new VersionedObjectIdentifier(bucketName, key, versionId));
	}

	/**
	 * Delete multiple objects from a single Amazon S3 bucket.
	 * 
	 */
	public void deleteObjects(@Config S3Configuration config, @Connection S3Connection connection, String bucketName,
			List<KeyVersion> keys) {
		// Unlike the single-object operations, the bucket name is passed on its own rather than
		// wrapped in an identifier, because the keys arrive as a list of KeyVersion values. The
		// list is handed to the service as given, with no emptiness or duplicate check in this
		// method.
		newExecutionBuilder(config, connection).execute(ObjectService::deleteObjects).withParam(bucketName).withParam(keys);
	}

	/**
	 * Listing of S3 object summaries available in the specified bucket. Prefix, marker and delimiter can be used to filter
	 * what objects will be part of the listing.
	 * 
	 */
	public PagingProvider<S3Connection, S3ObjectSummary> listObjects(String bucketName, @Optional String prefix, 
			@Summary("Where in the bucket to begin listing. The list will only include keys that occur lexicographically after the marker.") 
			@Optional String marker,
			@Summary("Causes keys that contain the same string between a prefix and the first occurrence of the delimiter to be rolled up into a single result element.") 
			@Optional String delimiter, 
			@Summary("The maximum number of keys to return per page. If not specified S3 will limit the number of returned results per page.")
			@Optional Integer maxKeys, 
			@Optional(defaultValue = "NOT_ENCODED") EncodingType encodingType) {

		// This operation declares no @Config or @Connection parameter, so null is passed for both
		// to the builder. A Mule SDK PagingProvider is given its connection on each page request
		// instead. prefix, marker, delimiter and maxKeys stay null when unset, and encodingType
		// defaults to NOT_ENCODED. Example: prefix "logs/" with delimiter "/" rolls "logs/a/1" and
		// "logs/a/2" into one "logs/a/" entry, as the delimiter summary describes.
		return newExecutionBuilder(null, null).execute(ObjectService::listObjects)
				.withParam(bucketName)
				.withParam(prefix)
				.withParam(marker)
				.withParam(delimiter)
				.withParam(maxKeys)
				.withParam(encodingType);
	}

	/**
	 * Sets the provided {@link StorageClass} on the specified object, or defaults to {@link StorageClass#STANDARD} storage class if none is provided.
	 * 
	 */
	public void setObjectStorageClass(@Config S3Configuration config, @Connection S3Connection connection,
			String bucketName, String key,
			@Content @Optional(defaultValue = "STANDARD") StorageClass storageClass) {
		// The storage class defaults to STANDARD when the caller omits it. It is the operation's
		// @Content parameter, and it is passed alongside an ObjectIdentifier that has no version,
		// so this call always addresses the object by bucket and key alone.
		newExecutionBuilder(config, connection).execute(ObjectService::setObjectStorageClass)
				.withParam(new ObjectIdentifier(bucketName, key)).withParam(storageClass);
	}

	/**
	 * Sets the provided {@link Owner} and {@link Grant} list for the specified object.
	 * 
	 */
	public void setObjectAcl(@Config S3Configuration config, @Connection S3Connection connection,
			String bucketName, String key, @Optional String versionId, Owner owner, @Content List<Grant> grants) {
		// The owner and grant list are passed as given, with versionId null for an unversioned
		// target. Whether the grants replace or extend the existing ACL is decided by
		// ObjectService::setObjectAcl, not here.
		newExecutionBuilder(config, connection).execute(ObjectService::setObjectAcl)
				.withParam(new VersionedObjectIdentifier(bucketName, key, versionId))
				.withParam(owner)
				.withParam(grants);
	}

	/**
	 * Copies a source object to a new destination.
	 * 
	 */
	public ObjectResult copyObject(@Config S3Configuration config, @Connection S3Connection connection,
			@Placement(order = 1) String sourceBucketName,
			@Placement(order = 2) String sourceKey,
			@Placement(order = 3) @Summary("The specific version of the source object to copy, if versioning is enabled. ") @Optional String sourceVersionId,
			@Placement(order = 4) @Summary("The destination object's bucket. If none provided, object is copied within the same bucket.") @Optional String destinationBucketName,
			@Placement(order = 5) String destinationKey,
			@Placement(order = 6) @DisplayName("Canned ACL") @Optional(defaultValue = "PRIVATE") CannedAccessControlList destinationAcl,
			@Placement(order = 7) @Summary("One of {@link StorageClass} enumerated values, defaults to {@link StorageClass#STANDARD}")
			@Optional(defaultValue = "STANDARD") StorageClass destinationStorageClass,
			@Placement(order = 8) @Summary("The new metadata of the destination object. If specified, overrides that copied from the source object")
			@Optional @NullSafe Map<String, String> destinationUserMetadata, 
			@Placement(order = 9) @Summary("The modified constraint that restricts this request to executing only if the object has been modified after the specified date. ")
			@Optional LocalDateTime modifiedSince,
			@Placement(order = 10) @Summary("The unmodified constraint that restricts this request to executing only if the object has not been modified after this date. ")
			@Optional LocalDateTime unmodifiedSince,
			@Placement(order = 11) @Optional String encryption,
			@Placement(order = 12) @Optional String contentType) {
		// The source is a VersionedObjectIdentifier so a specific version can be copied. The
		// destination is a plain ObjectIdentifier whose bucket is null when destinationBucketName
		// is unset; the same-bucket fallback named in that summary is not resolved in this method.
		// destinationUserMetadata is @NullSafe, so an unset map arrives empty rather than null. By
		// contrast, modifiedSince, unmodifiedSince, encryption and contentType stay null when
		// omitted.
		return newExecutionBuilder(config, connection).execute(ObjectService::copyObject)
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
	 * Create a URI that provides temporary access to an Amazon S3 object.
	 * 
	 */
	@MediaType("text/plain")
	public String createObjectPresignedUri(@Config S3Configuration config, @Connection S3Connection connection,
			String bucketName, String key, 
			@Summary("The expiration date at which point the new pre-signed URL will no longer be accepted by Amazon S3.")
			@Optional LocalDateTime expiration, 
			@DisplayName("Content MD5")  @Optional String contentMd5, 
			@Optional String contentType,
			@Optional(defaultValue = "PUT") HttpMethod method, 
			@Optional SSEAlgorithm sseS3Encryption) {

		// The returned String is the URI itself, declared as text/plain. Omitted values stay null
		// except method, which defaults to PUT. An unconfigured call therefore yields a URI for
		// uploading to the key, and GET must be chosen explicitly to share an existing object for
		// reading. What lifetime applies when expiration is null depends on the service.
		return newExecutionBuilder(config, connection).execute(ObjectService::createObjectPresignedUri)
				.withParam(new ObjectIdentifier(bucketName, key))
				.withParam(expiration)
				.withParam(contentMd5)
				.withParam(contentType)
				.withParam(method)
				.withParam(sseS3Encryption);
	}

	/**
	 * Returns the contents of an object in Amazon S3 into an input stream for reading.
	 * 
	 */
	@MediaType(value = "application/octet-stream", strict = false)
	public Result<InputStream, S3ObjectAttributes> getObject(@Config S3Configuration config, @Connection S3Connection connection,
			String bucketName, String key,
			@Summary("The specific version of the object to get its contents, if versioning is enabled. ")
			@Optional String versionId, 
			@Summary("The modified constraint that restricts this request to executing only if the object has been modified after the specified date.")
			@Optional LocalDateTime modifiedSince, 
			@Summary("The unmodified constraint that restricts this request to executing only if the object has not been modified after this date.")
			@Optional LocalDateTime unmodifiedSince) {

		// The content stream and its S3ObjectAttributes come back together in a Mule Result, so
		// the flow gets the bytes as payload and the object details as attributes. The media type
		// is non-strict, so a different output type than application/octet-stream may be set. A
		// null versionId or null date constraints simply leave those conditions off.
		return newExecutionBuilder(config, connection).execute(ObjectService::getObject)
				.withParam(new VersionedObjectIdentifier(bucketName, key, versionId))
				.withParam(modifiedSince)
				.withParam(unmodifiedSince);
	}
	
	/**
	 * Returns the additional metadata information for an object as {@link ObjectMetadataParameterGroup}
	 * without returning the object's contents.
	 * 
	 */
	public ObjectMetadataParameterGroup getObjectMetadata(@Config S3Configuration config, @Connection S3Connection connection,
			String bucketName, String key, @Summary("The specific version of the object to get its contents, if versioning is enabled. ") @Optional String versionId) {
		
		// Only the identifier is passed. The metadata is returned as the same
		// ObjectMetadataParameterGroup type that createObject accepts as input, so a read result
		// can be supplied to a later create.
		return newExecutionBuilder(config, connection).execute(ObjectService::getObjectMetadata)
				.withParam(new VersionedObjectIdentifier(bucketName, key, versionId));
	}

	/**
	 * Gets the Access Control List (ACL) for the specified object in Amazon S3. The output is {@link Grant} and 
	 * {@link AccessControlListAttributes} objects.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public Result<List<Grant>, AccessControlListAttributes> getObjectAcl(@Config S3Configuration config, 
			@Connection S3Connection connection, String bucketName, String key, 
			@Optional String versionId) {
		
		// The grants become the payload and the AccessControlListAttributes become the attributes
		// of the Result. As with the other versioned reads, versionId is null unless the caller
		// names one.
		return newExecutionBuilder(config, connection).execute(ObjectService::getObjectAcl)
				.withParam(new VersionedObjectIdentifier(bucketName, key, versionId));
	}
	
	/**
	 * List object versions on bucket, allows to filter versions based on prefix & delimiter, and decide on paging 
	 * behavior using key & version markers.
	 * 
	 */
	public PagingProvider<S3Connection, S3VersionSummary> listVersions(String bucketName, 
			@Summary("Optional parameter restricting the response to keys which begin with the specified prefix. ") @Optional String prefix,
			@Summary("Where in the sorted list of all versions in the specified bucket to begin returning results. Results are always ordered first alphabetically and then from most recent version to least recent version. ") 
			@Optional String keyMarker,
			
			@Summary("Where in the sorted list of all versions in the specified bucket to begin returning results. "
					+ "Results are always ordered first alphabetically and then from most recent version to least recent version.")
			@Optional String versionIdMarker,
			@Summary("Causes keys that contain the same string between the prefix and the first occurrence of the delimiter to be rolled up into a single result element in the list. ")
			@Optional String delimiter,
			@Summary("The maximum number of results to return per page. If not specified, S3 will limit the number of returned results per page.") 
			@Optional Integer maxResults, 
			@Summary("The encoding method to be applied on the response. ")
			@Optional(defaultValue = "NOT_ENCODED") EncodingType encodingType) {
		
		// Like listObjects, this paging operation has no config or connection, so null is passed
		// for both and the connection arrives per page. Results are ordered by key, then newest
		// version first, and keyMarker together with versionIdMarker picks the point in that order
		// where listing begins. maxResults left null lets S3 choose the page size.
		return newExecutionBuilder(null, null).execute(ObjectService::listVersions) 
				.withParam(bucketName)
				.withParam(prefix)
				.withParam(keyMarker)
				.withParam(versionIdMarker)
				.withParam(delimiter)
				.withParam(maxResults)
				.withParam(encodingType);
	}

}
