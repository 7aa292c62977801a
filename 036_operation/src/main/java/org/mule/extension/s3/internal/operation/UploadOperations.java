/*
 * Exposes the steps of an S3 multipart upload as Mule operations. An upload is initiated to obtain
 * its ID, and parts are added either by sending data or by copying a range of an existing object.
 * The upload is then completed with the collected part ETags, or aborted. Two listings inspect
 * uploads in progress and the parts of one upload. Each method hands its arguments, through the
 * inherited execution builder, to the named UploadService method. The upload ID links the calls:
 * every later per-upload operation takes it back and carries it, with bucket and key, in the third
 * field of a VersionedObjectIdentifier.
 */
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
import org.mule.extension.s3.internal.error.provider.S3ErrorTypeProvider;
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
 * Operations to deal with S3 multipart upload.
 * 
 */
@Throws(S3ErrorTypeProvider.class)
public class UploadOperations extends S3Operations<UploadService> {

	/**
	 * As in ObjectOperations, S3Operations receives a constructor reference to UploadServiceImpl
	 * as the way to obtain the service, rather than an instance.
	 */
	public UploadOperations() {
		super(UploadServiceImpl::new);
	}

	/**
	 * Starts a multipart upload and returns its upload ID. Possible to add {@link ObjectMetadataParameterGroup} if provided.
	 * 
	 */
	@MediaType("text/plain")
	public String initiateMultipartUpload(@Config S3Configuration config, @Connection S3Connection connection,
			String bucketName, String key,
			@Placement(order = 9) @Summary("The additional information about the new object being created, such as content type & encoding, etc.") 
			@Optional ObjectMetadataParameterGroup objectMetadata,
			@Summary("The optional canned Access Control List (ACL) to set permissions for the new object created when the multipart upload is completed.") 
			@DisplayName("Canned ACL") @Optional(defaultValue = "PRIVATE") CannedAccessControlList acl,
			@Optional String redirectLocation) {
		
		// objectMetadata is a plain optional parameter here, not a parameter group as in
		// createObject, so it may be null. The ACL defaults to PRIVATE, and redirectLocation stays
		// null when unset. The text/plain String result is the upload ID, which the caller must
		// keep for every following part, complete, abort or listParts call.
		return newExecutionBuilder(config, connection).execute(UploadService::initiateMultipartUpload)
				.withParam(new ObjectIdentifier(bucketName, key))
				.withParam(objectMetadata)
				.withParam(acl)
				.withParam(redirectLocation);
	}

	/**
	 * Uploads a single part of a multipart upload operation, the resulting output provides the ETag value needed for {@link UploadOperations#completeMultipartUpload}
	 * request.
	 * 
	 */
	public UploadPartResult uploadPart(@Config S3Configuration config, @Connection S3Connection connection,
			@Summary("The name of the bucket containing the existing, initiated multipart upload, with which this new part will be associated.") String bucketName,
			String key,
			@Summary("The ID of the existing, initiated multipart upload with which this new part will be associated.") String uploadId,
			@Summary("the part number describing this part's position relative to the other parts in the multipart upload.") Integer partNumber,
			Long partSize,
			@Optional String md5Digest,
			@Content InputStream content,
			@Summary("The optional offset in the specified file, at which to begin uploading data for this part.") 
			@Optional Long fileOffset,
			@Summary("True if the creator of this request has indicated this part is the last part being uploaded in a multipart upload.") 
			@Optional(defaultValue = "false") boolean isLastPart) {

		// The upload ID reaches the service in the version slot of VersionedObjectIdentifier.
		// partNumber and partSize are required, while md5Digest and fileOffset stay null when
		// omitted. isLastPart is a primitive boolean, so it can never be null and defaults to
		// false. The returned UploadPartResult holds the ETag that completeMultipartUpload later
		// needs for this part number.
		return newExecutionBuilder(config, connection).execute(UploadService::uploadPart)
				.withParam(new VersionedObjectIdentifier(bucketName, key, uploadId))
				.withParam(partNumber)
				.withParam(partSize)
				.withParam(md5Digest)
				.withParam(content)
				.withParam(fileOffset)
				.withParam(isLastPart);
	}

	/**
	 * Uploads a single part of a multipart upload operation by copying data from on existing Amazon S3 object as data source, 
	 * returning a {@link CopyPartResult} for use with {@link UploadOperations#completeMultipartUpload}.
	 * 
	 */
	public CopyPartResult uploadPartCopy(@Config S3Configuration config, @Connection S3Connection connection,
			String sourceBucketName, String sourceKey, 
			@Summary("The version of the source object that was copied, if you have enabled versioning on the source bucket.") 
			@Optional String sourceVersionId, 
			String destinationBucketName, String destinationKey,
			@Summary("The ID of the existing, initiated multipart upload with which this new part will be associated.")
			String uploadId, 
			@Summary("The part number describing this part's position relative to the other parts in the multipart upload.")
			Integer partNumber, 
			@Summary("Perform a copy if the source object entity tag (ETag) matches the specified value.") 
			@DisplayName("Matching ETag Constraints")
			@Optional List<String> matchingETagConstraints, 
			@Summary("The optional modified constraint that restricts this request to executing only if the source object has been modified after the specified date.")
			@Optional LocalDateTime modifiedSince, 
			@Summary("The optional unmodified constraint that restricts this request to executing only if the source object has not been modified after the specified date.")
			@Optional LocalDateTime unmodifiedSince,
			@Summary("The optional first byte from the source bucket to start copy from (starts from 0).") 
			@Optional Long firstByte,
			@Optional Long lastByte) {
		
		// Two identifiers are sent, and their order matters. The source carries an optional
		// version ID, while the destination carries the upload ID in that same third slot.
		// matchingETagConstraints, the two dates and the byte range stay null when omitted.
		// firstByte counts from 0, as its summary states.
		return newExecutionBuilder(config, connection).execute(UploadService::uploadPartCopy)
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
	 * Aborts a multipart upload operation for a given identifier.
	 * 
	 */
	public void abortMultipartUpload(@Config S3Configuration config, @Connection S3Connection connection, String bucketName, String key, String uploadId) {
		// Only bucket, key and upload ID are sent. Because the method is void, a rejected abort
		// shows up to the flow only as a thrown error.
		newExecutionBuilder(config, connection).execute(UploadService::abortMultipartUpload)
				.withParam(new VersionedObjectIdentifier(bucketName, key, uploadId));
	}

	/**
	 * Completes a multipart upload operation of an S3 object by assembling all the uploaded parts.
	 * 
	 */
	public CompleteMultipartUploadResult completeMultipartUpload(@Config S3Configuration config,
			@Connection S3Connection connection, String bucketName, String key, String uploadId,
			@Summary("The list of part numbers and ETags that identify the individual parts of the multipart upload to complete.") 
			@Content
			@DisplayName("Part ETags")
			List<PartETag> partETags) {
		
		// partETags is the content parameter and is meant to hold the part numbers and ETags
		// returned by earlier uploadPart or uploadPartCopy calls. It is passed as given, with no
		// sorting, completeness or duplicate check in this method, so those rules are left to the
		// service and S3.
		return newExecutionBuilder(config, connection).execute(UploadService::completeMultipartUpload)
				.withParam(new VersionedObjectIdentifier(bucketName, key, uploadId))
				.withParam(partETags);
	}

	/**
	 * Retrieves all current multipart uploads, together with their IDs and other multiparts upload related metadata.
	 * 
	 */
	public MultipartUploadListing listMultipartUploads(@Config S3Configuration config, @Connection S3Connection connection,
			String bucketName, 
			@Summary("The optional delimiter parameter that causes multipart uploads for keys that contain the same string between the prefix and "
					+ "the first occurrence of the delimiter to be combined into a single result element.")
			@Optional String delimiter,
			@Summary("The optional encodingType parameter indicating the encoding method to be applied on the response.")
			@Optional String encodingType,
			@Optional String keyMarker,
			@Summary("The optional maximum number of uploads to return, or null if no maximum number of uploads has been set for this request.") 
			@Optional Integer maxUploads, 
			@Summary("The optional prefix parameter that restricts the response to multipart uploads for keys that begin with the specified prefix.") 
			@Optional String prefix,
			@Optional String uploadIdMarker) {
		
		// This returns a single MultipartUploadListing rather than a PagingProvider, so reading
		// further means calling again with new keyMarker and uploadIdMarker values. encodingType
		// is a plain String here, not the EncodingType enum used by the object listings, so it has
		// no default and stays null when omitted, like the other filters. The bucket is passed
		// alone because the listing spans keys.
		return newExecutionBuilder(config, connection).execute(UploadService::listMultipartUploads)
				.withParam(bucketName)
				.withParam(delimiter)
				.withParam(encodingType)
				.withParam(keyMarker)
				.withParam(maxUploads)
				.withParam(prefix)
				.withParam(uploadIdMarker);
	}
	
	/**
	 * Lists the parts of the multipart upload specified as a {@link PartListing}.
	 * 
	 */
	public PartListing listParts(@Config S3Configuration config, @Connection S3Connection connection, 
			@Summary("The name of the bucket containing the multipart upload whose parts are being listed.")
			String bucketName, String key, String uploadId, 
			@Summary("The optional encodingType parameter indicating the encoding method to be applied on the response.")
			@Optional String encodingType, 
			@Optional Integer maxParts, 
			@Summary("The optional part number marker indicating where in the results to being listing parts.")
			@Optional Integer partNumberMarker) {
		
		// Like listMultipartUploads, this returns one PartListing per call. partNumberMarker moves
		// through the parts: under S3's marker meaning, a marker of 3 lists parts numbered above
		// 3. maxParts caps how many come back, and both stay null when unset. The upload is
		// identified as in uploadPart, with uploadId in the third field.
		return newExecutionBuilder(config, connection).execute(UploadService::listParts)
				.withParam(new VersionedObjectIdentifier(bucketName, key, uploadId))
				.withParam(encodingType)
				.withParam(maxParts)
				.withParam(partNumberMarker);
	}

}
