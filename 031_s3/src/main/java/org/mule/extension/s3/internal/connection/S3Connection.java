/*
 * Wraps an AmazonS3 client and an AmazonSQSAsync client behind one connection object, and each
 * method forwards its arguments unchanged to one SDK call and returns that call's result. The
 * class holds no state of its own beyond the two clients it passes to its base class. S3 methods
 * go through getAwsClient and queue methods through getAwsAsyncClient. SDK exceptions are not
 * caught here, so they reach the caller as thrown. Some S3 features need calls in a set order,
 * such as initiate, upload or copy parts, then complete or abort. That order is the caller's job;
 * this class does not enforce it.
 */
package org.mule.extension.s3.internal.connection;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketCrossOriginConfiguration;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.BucketLoggingConfiguration;
import com.amazonaws.services.s3.model.BucketNotificationConfiguration;
import com.amazonaws.services.s3.model.BucketPolicy;
import com.amazonaws.services.s3.model.BucketTaggingConfiguration;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.BucketWebsiteConfiguration;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.CopyPartRequest;
import com.amazonaws.services.s3.model.CopyPartResult;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.MultipartUploadListing;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.SetBucketLoggingConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.DeleteMessageResult;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SetQueueAttributesResult;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.mule.extension.aws.commons.internal.connection.AWSConnection;
import org.mule.extension.aws.commons.internal.exception.AWSConnectionException;

/**
 * The two type arguments fix what the base accessors return, so getAwsClient yields the AmazonS3
 * client and getAwsAsyncClient the SQS client.
 */
public class S3Connection extends AWSConnection<AmazonS3, AmazonSQSAsync> {

  public S3Connection(AmazonS3 awsClient, AmazonSQSAsync asyncClient) {
    super(awsClient, asyncClient);
  }

  /**
   * Proves the connection works by making a real ListBuckets request and discarding the result.
   * Bad credentials, a missing permission or no network reach the caller as the SDK's unchecked
   * exception, not as a value.
   */
  @Override
  public void validate() throws AWSConnectionException {
    getAwsClient().listBuckets();
  }

  /**
   * S3 returns at most 1000 keys per listing. When the returned listing is truncated, pass it to
   * listNextBatchOfObjects to continue from its marker.
   */
  public ObjectListing listObjects(ListObjectsRequest listObjectsRequest) {
    return getAwsClient().listObjects(listObjectsRequest);
  }

  public ObjectListing listObjects(String bucketName) {
    return getAwsClient().listObjects(bucketName);
  }

  /**
   * Only meaningful for a truncated listing: the SDK builds the next request from the previous
   * listing's bucket, prefix, delimiter and next marker. For a listing that is not truncated, it
   * returns an empty listing and sends no request.
   */
  public ObjectListing listNextBatchOfObjects(ObjectListing previousObjectListing) {
    return getAwsClient().listNextBatchOfObjects(previousObjectListing);
  }

  /**
   * Paged like listObjects; feed a truncated VersionListing to listNextBatchOfVersions to read the
   * following page.
   */
  public VersionListing listVersions(ListVersionsRequest listVersionsRequest) {
    return getAwsClient().listVersions(listVersionsRequest);
  }

  public VersionListing listNextBatchOfVersions(VersionListing previousVersionListing) {
    return getAwsClient().listNextBatchOfVersions(previousVersionListing);
  }

  /**
   * Uploads the whole object in a single request. Content beyond the single-PUT size limit needs
   * the multipart methods below.
   */
  public PutObjectResult putObject(PutObjectRequest putObjectRequest) {
    return getAwsClient().putObject(putObjectRequest);
  }

  public void deleteVersion(String bucketName, String key, String versionId) {
    getAwsClient().deleteVersion(bucketName, key, versionId);
  }

  /**
   * The returned S3Object holds an open HTTP content stream; whoever consumes it must close it, or
   * the client's connection is not released.
   */
  public S3Object getObject(GetObjectRequest getObjectRequest) {
    return getAwsClient().getObject(getObjectRequest);
  }

  /**
   * Sends a HEAD request, so only headers and user metadata come back and no body is transferred.
   */
  public ObjectMetadata getObjectMetadata(GetObjectMetadataRequest getObjectRequest) {
    return getAwsClient().getObjectMetadata(getObjectRequest);
  }

  public void deleteObject(String bucketName, String key) {
    getAwsClient().deleteObject(bucketName, key);
  }

  /**
   * One request accepts at most 1000 keys. If some keys fail while others succeed, the SDK throws
   * MultiObjectDeleteException carrying both lists instead of returning normally.
   */
  public DeleteObjectsResult deleteObjects(DeleteObjectsRequest deleteObjectsRequest) {
    return getAwsClient().deleteObjects(deleteObjectsRequest);
  }

  /**
   * A null versionId targets the current version of the object; the same applies to getObjectAcl.
   */
  public void setObjectAcl(String bucketName, String key, String versionId, AccessControlList acl) {
    getAwsClient().setObjectAcl(bucketName, key, versionId, acl);
  }

  public AccessControlList getObjectAcl(String bucketName, String key, String versionId) {
    return getAwsClient().getObjectAcl(bucketName, key, versionId);
  }

  /**
   * The URL is signed locally with the client's credentials and no request is sent to S3. It stops
   * working once its expiration passes or those credentials lose access.
   */
  public URL generatePresignedUrl(GeneratePresignedUrlRequest generatePresignedUrlRequest) {
    return getAwsClient().generatePresignedUrl(generatePresignedUrlRequest);
  }

  /**
   * A single copy request is limited to 5 GB of source data; larger objects must be copied with
   * copyPart inside a multipart upload.
   */
  public CopyObjectResult copyObject(CopyObjectRequest copyObjectRequest) {
    return getAwsClient().copyObject(copyObjectRequest);
  }

  /**
   * Returns the upload id that every later uploadPart, copyPart, listParts,
   * completeMultipartUpload or abortMultipartUpload call for this object must carry.
   */
  public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
    return getAwsClient().initiateMultipartUpload(request);
  }

  /**
   * Part numbers run from 1 to 10000, and every part except the last must be at least 5 MiB. The
   * ETag in the result must be kept for completeMultipartUpload.
   */
  public UploadPartResult uploadPart(UploadPartRequest request) {
    return getAwsClient().uploadPart(request);
  }

  public CopyPartResult copyPart(CopyPartRequest copyPartRequest) {
    return getAwsClient().copyPart(copyPartRequest);
  }

  /**
   * Discards the parts already stored for the upload id; after this, that id can no longer be
   * completed.
   */
  public void abortMultipartUpload(AbortMultipartUploadRequest request) {
    getAwsClient().abortMultipartUpload(request);
  }

  /**
   * The request must list each part's number and ETag in ascending part order. Parts left out of
   * the list are dropped from the final object.
   */
  public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request) {
    return getAwsClient().completeMultipartUpload(request);
  }

  public MultipartUploadListing listMultipartUploads(ListMultipartUploadsRequest request) {
    return getAwsClient().listMultipartUploads(request);
  }

  public PartListing listParts(ListPartsRequest request) {
    return getAwsClient().listParts(request);
  }

  /**
   * Bucket names are global across S3, so this fails if any account already owns the name.
   */
  public Bucket createBucket(CreateBucketRequest createBucketRequest) {
    return getAwsClient().createBucket(createBucketRequest);
  }

  /**
   * S3 refuses to delete a bucket that still holds objects or object versions, so it must be
   * emptied first.
   */
  public void deleteBucket(String bucketName) {
    getAwsClient().deleteBucket(bucketName);
  }

  public List<Bucket> listBuckets() {
    return getAwsClient().listBuckets();
  }

  public String getBucketLocation(String bucketName) {
    return getAwsClient().getBucketLocation(bucketName);
  }

  /**
   * The string is passed through as the bucket name. The SDK returns a BucketPolicy whose policy
   * text is null when the bucket has none set.
   */
  public BucketPolicy getBucketPolicy(String bucketPolicy) {
    return getAwsClient().getBucketPolicy(bucketPolicy);
  }

  public void deleteBucketPolicy(String bucketName) {
    getAwsClient().deleteBucketPolicy(bucketName);
  }

  public void setBucketPolicy(String bucketName, String policyText) {
    getAwsClient().setBucketPolicy(bucketName, policyText);
  }

  public AccessControlList getBucketAcl(String bucketName) {
    return getAwsClient().getBucketAcl(bucketName);
  }

  public void setBucketAcl(String bucketName, AccessControlList acl) {
    getAwsClient().setBucketAcl(bucketName, acl);
  }

  /**
   * Returns null when the bucket has no CORS rules. The lifecycle, tagging and website getters
   * below behave the same way when their configuration is absent.
   */
  public BucketCrossOriginConfiguration getBucketCrossOriginConfiguration(String bucketName) {
    return getAwsClient().getBucketCrossOriginConfiguration(bucketName);
  }

  public void setBucketCrossOriginConfiguration(String bucketName, BucketCrossOriginConfiguration bucketCrossOriginConfiguration) {
    getAwsClient().setBucketCrossOriginConfiguration(bucketName, bucketCrossOriginConfiguration);
  }

  public void deleteBucketCrossOriginConfiguration(String bucketName) {
    getAwsClient().deleteBucketCrossOriginConfiguration(bucketName);
  }

  public BucketLifecycleConfiguration getBucketLifecycleConfiguration(String bucketName) {
    return getAwsClient().getBucketLifecycleConfiguration(bucketName);
  }

  public void setBucketLifecycleConfiguration(String bucketName, BucketLifecycleConfiguration bucketLifecycleConfiguration) {
    getAwsClient().setBucketLifecycleConfiguration(bucketName, bucketLifecycleConfiguration);
  }

  public void deleteBucketLifecycleConfiguration(String bucketName) {
    getAwsClient().deleteBucketLifecycleConfiguration(bucketName);
  }

  public BucketLoggingConfiguration getBucketLoggingConfiguration(String bucketName) {
    return getAwsClient().getBucketLoggingConfiguration(bucketName);
  }

  /**
   * The request form carries the target bucket and prefix that receive the access logs along with
   * the source bucket name.
   */
  public void setBucketLoggingConfiguration(SetBucketLoggingConfigurationRequest setBucketLoggingConfigurationRequest) {
    getAwsClient().setBucketLoggingConfiguration(setBucketLoggingConfigurationRequest);
  }

  public BucketNotificationConfiguration getBucketNotificationConfiguration(String bucketName) {
    return getAwsClient().getBucketNotificationConfiguration(bucketName);
  }

  public void setBucketNotificationConfiguration(String bucketName, BucketNotificationConfiguration bucketNotificationConfiguration) {
    getAwsClient().setBucketNotificationConfiguration(bucketName, bucketNotificationConfiguration);
  }

  public BucketTaggingConfiguration getBucketTaggingConfiguration(String bucketName) {
    return getAwsClient().getBucketTaggingConfiguration(bucketName);
  }

  public void setBucketTaggingConfiguration(String bucketName, BucketTaggingConfiguration bucketTaggingConfiguration) {
    getAwsClient().setBucketTaggingConfiguration(bucketName, bucketTaggingConfiguration);
  }

  public void deleteBucketTaggingConfiguration(String bucketName) {
    getAwsClient().deleteBucketTaggingConfiguration(bucketName);
  }

  public BucketVersioningConfiguration getBucketVersioningConfiguration(String bucketName) {
    return getAwsClient().getBucketVersioningConfiguration(bucketName);
  }

  /**
   * Takes a request object rather than a bucket name and configuration so that MFA details can
   * travel with it when MFA delete is involved.
   */
  public void setBucketVersioningConfiguration(SetBucketVersioningConfigurationRequest setBucketVersioningConfigurationRequest) {
    getAwsClient().setBucketVersioningConfiguration(setBucketVersioningConfigurationRequest);
  }

  public BucketWebsiteConfiguration getBucketWebsiteConfiguration(String bucketName) {
    return getAwsClient().getBucketWebsiteConfiguration(bucketName);
  }

  public void deleteBucketWebsiteConfiguration(String bucketName) {
    getAwsClient().deleteBucketWebsiteConfiguration(bucketName);
  }

  public void setBucketWebsiteConfiguration(String bucketName, BucketWebsiteConfiguration configuration) {
    getAwsClient().setBucketWebsiteConfiguration(bucketName, configuration);
  }

  /**
   * The SDK reads the owner from a ListBuckets response, so this costs one full bucket-listing
   * request.
   */
  public Owner getS3AccountOwner() {
    return getAwsClient().getS3AccountOwner();
  }

  /**
   * AmazonSQSAsync extends the blocking AmazonSQS interface, and each queue method here calls the
   * blocking form. The thread waits for the reply even though the client is the async one.
   */
  public GetQueueUrlResult getQueueUrl(String queueName) {
    return getAwsAsyncClient().getQueueUrl(queueName);
  }

  /**
   * SQS treats a repeated create with the same name and attributes as success and returns the
   * existing queue's URL.
   */
  public CreateQueueResult createQueue(String queueName) {
    return getAwsAsyncClient().createQueue(queueName);
  }

  /**
   * The map keys are SQS attribute names such as Policy. Values are strings even for numeric
   * attributes.
   */
  public SetQueueAttributesResult setQueueAttributes(String queueUrl, Map<String, String> attributes) {
    return getAwsAsyncClient().setQueueAttributes(queueUrl, attributes);
  }

  public GetQueueAttributesResult getQueueAttributes(String queueUrl, List<String> attributeNames) {
    return getAwsAsyncClient().getQueueAttributes(queueUrl, attributeNames);
  }

  /**
   * One receive returns at most 10 messages. A received message stays hidden only for the
   * visibility timeout and is delivered again unless deleteMessage is called with its receipt
   * handle.
   */
  public ReceiveMessageResult receiveMessage(ReceiveMessageRequest receiveMessageRequest) {
    return getAwsAsyncClient().receiveMessage(receiveMessageRequest);
  }

  /**
   * The receipt handle must come from the receive that delivered the message, not from the message
   * id.
   */
  public DeleteMessageResult deleteMessage(String queueUrl, String receiptHandle) {
    return getAwsAsyncClient().deleteMessage(queueUrl, receiptHandle);
  }
}
