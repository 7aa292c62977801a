/*
 * Wraps three asynchronous AWS clients (S3, SQS and STS) as one connector connection, gives
 * callers the S3 and SQS calls as futures, and turns SDK results and failures into Mule completion
 * callbacks and error types. The constructor builds the STS client first with static key
 * credentials. When a role is configured, it then swaps in a role-based credentials provider
 * backed by that STS client, and only then builds the S3 and SQS delegates with whichever provider
 * won. All three clients share one adapter over the Mule HTTP client, and disconnect closes all
 * three. Failures are unwrapped from CompletionException and mapped to an S3ErrorType, first by
 * AWS error code and then by HTTP status.
 */
package org.mule.extension.s3.internal.connection;

import com.garletia.connectors.commons.template.connection.ConnectorConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.modelmapper.ModelMapper;
import org.mule.extension.s3.api.connection.Role;
import org.mule.extension.s3.internal.connection.adapter.AsyncAdapter;
import org.mule.extension.s3.internal.connection.client.S3AsyncClientDelegate;
import org.mule.extension.s3.internal.connection.client.SqsAsyncClientDelegate;
import org.mule.extension.s3.internal.connection.factory.ModelMapperFactory;
import org.mule.extension.s3.internal.connection.provider.sts.RoleCredentialsProvider;
import org.mule.extension.s3.internal.error.S3ErrorType;
import org.mule.extension.s3.internal.error.exception.S3RuntimeException;
import org.mule.extension.s3.internal.error.exception.S3TimeoutException;
import org.mule.extension.s3.internal.error.exception.UnauthorizedException;
import org.mule.extension.s3.internal.utils.FileInputStreamWrapper;
import org.mule.extension.s3.internal.utils.SelectObjectContentVisitor;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.http.api.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CopyObjectResponse;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketResponse;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteBucketCorsRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketCorsResponse;
import software.amazon.awssdk.services.s3.model.DeleteBucketLifecycleRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketLifecycleResponse;
import software.amazon.awssdk.services.s3.model.DeleteBucketPolicyRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketPolicyResponse;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketResponse;
import software.amazon.awssdk.services.s3.model.DeleteBucketTaggingRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketTaggingResponse;
import software.amazon.awssdk.services.s3.model.DeleteBucketWebsiteRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketWebsiteResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.GetBucketAclRequest;
import software.amazon.awssdk.services.s3.model.GetBucketAclResponse;
import software.amazon.awssdk.services.s3.model.GetBucketCorsRequest;
import software.amazon.awssdk.services.s3.model.GetBucketCorsResponse;
import software.amazon.awssdk.services.s3.model.GetBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLifecycleConfigurationResponse;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLocationResponse;
import software.amazon.awssdk.services.s3.model.GetBucketLoggingRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLoggingResponse;
import software.amazon.awssdk.services.s3.model.GetBucketNotificationConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketNotificationConfigurationResponse;
import software.amazon.awssdk.services.s3.model.GetBucketPolicyRequest;
import software.amazon.awssdk.services.s3.model.GetBucketPolicyResponse;
import software.amazon.awssdk.services.s3.model.GetBucketTaggingRequest;
import software.amazon.awssdk.services.s3.model.GetBucketTaggingResponse;
import software.amazon.awssdk.services.s3.model.GetBucketVersioningRequest;
import software.amazon.awssdk.services.s3.model.GetBucketVersioningResponse;
import software.amazon.awssdk.services.s3.model.GetBucketWebsiteRequest;
import software.amazon.awssdk.services.s3.model.GetBucketWebsiteResponse;
import software.amazon.awssdk.services.s3.model.GetObjectAclRequest;
import software.amazon.awssdk.services.s3.model.GetObjectAclResponse;
import software.amazon.awssdk.services.s3.model.GetObjectAttributesRequest;
import software.amazon.awssdk.services.s3.model.GetObjectAttributesResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListBucketsRequest;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.ListMultipartUploadsRequest;
import software.amazon.awssdk.services.s3.model.ListMultipartUploadsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.ListPartsRequest;
import software.amazon.awssdk.services.s3.model.ListPartsResponse;
import software.amazon.awssdk.services.s3.model.PutBucketAclRequest;
import software.amazon.awssdk.services.s3.model.PutBucketAclResponse;
import software.amazon.awssdk.services.s3.model.PutBucketCorsRequest;
import software.amazon.awssdk.services.s3.model.PutBucketCorsResponse;
import software.amazon.awssdk.services.s3.model.PutBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.PutBucketLifecycleConfigurationResponse;
import software.amazon.awssdk.services.s3.model.PutBucketLoggingRequest;
import software.amazon.awssdk.services.s3.model.PutBucketLoggingResponse;
import software.amazon.awssdk.services.s3.model.PutBucketNotificationConfigurationRequest;
import software.amazon.awssdk.services.s3.model.PutBucketNotificationConfigurationResponse;
import software.amazon.awssdk.services.s3.model.PutBucketPolicyRequest;
import software.amazon.awssdk.services.s3.model.PutBucketPolicyResponse;
import software.amazon.awssdk.services.s3.model.PutBucketTaggingRequest;
import software.amazon.awssdk.services.s3.model.PutBucketTaggingResponse;
import software.amazon.awssdk.services.s3.model.PutBucketVersioningRequest;
import software.amazon.awssdk.services.s3.model.PutBucketVersioningResponse;
import software.amazon.awssdk.services.s3.model.PutBucketWebsiteRequest;
import software.amazon.awssdk.services.s3.model.PutBucketWebsiteResponse;
import software.amazon.awssdk.services.s3.model.PutObjectAclRequest;
import software.amazon.awssdk.services.s3.model.PutObjectAclResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.RestoreObjectRequest;
import software.amazon.awssdk.services.s3.model.RestoreObjectResponse;
import software.amazon.awssdk.services.s3.model.SelectObjectContentRequest;
import software.amazon.awssdk.services.s3.model.SelectObjectContentResponseHandler;
import software.amazon.awssdk.services.s3.model.UploadPartCopyRequest;
import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;
import software.amazon.awssdk.services.sqs.SqsAsyncClient;
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest;
import software.amazon.awssdk.services.sqs.model.CreateQueueResponse;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageResponse;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesResponse;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlResponse;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;
import software.amazon.awssdk.services.sqs.model.SetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.SetQueueAttributesResponse;
import software.amazon.awssdk.services.sts.StsAsyncClient;
import software.amazon.awssdk.utils.StringUtils;
import software.amazon.awssdk.utils.builder.SdkBuilder;

/**
 * One instance holds its clients and mapper for its whole life; every instance field is final and
 * is set once by the constructor.
 */
public class S3Connection implements ConnectorConnection {

  private static final Logger logger = LoggerFactory.getLogger(S3Connection.class);

  /**
   * S3 and SQS are declared as the SDK client interfaces but hold the delegate classes built in
   * the constructor; the STS client is kept so it can be closed, since the role credentials
   * provider also uses it.
   */
  private final S3AsyncClient s3AsyncClient;
  private final SqsAsyncClient sqsAsyncClient;
  private final StsAsyncClient stsAsyncClient;
  private final ModelMapper modelMapper;

  /**
   * Every S3ErrorType constant, computed once per class load. wrapException searches it by
   * comparing each constant's name, converted by snakeToCamel, against the AWS error code.
   */
  private static final Set<S3ErrorType> S3_ERROR_TYPES = Stream.of(S3ErrorType.values()).collect(Collectors.toSet());

  /**
   * Any exception thrown while building credentials, region or clients is passed to
   * wrapConnectionException, so credential or region problems found by message text come out as
   * UnauthorizedException rather than a plain S3RuntimeException. Mapper creation sits outside
   * that try block, so its failures are not wrapped.
   */
  public S3Connection(Scheduler scheduler, HttpClient httpClient, String accessKey, String secretKey, String region, Role role,
                      int responseTimeout, String customServiceEndpoint, String customSqsEndpoint) {

    // A single adapter is handed to all three clients, so the response timeout, the scheduler and
    // the Mule HTTP client are the same for S3, SQS and STS calls.
    AsyncAdapter asyncAdapter = new AsyncAdapter(httpClient, responseTimeout, scheduler);

    try {
      final AwsCredentials awsCredentials = AwsBasicCredentials.create(accessKey, secretKey);
      AwsCredentialsProvider credentialsProvider = StaticCredentialsProvider.create(awsCredentials);
      Region awsRegion = Region.of(region);

      // STS always gets the static access/secret key provider, never the role provider, because it
      // is the client used to obtain role credentials. A custom STS endpoint is used only when a
      // role is present and that role sets one; otherwise null is passed.
      this.stsAsyncClient = StsAsyncClient.builder()
          .httpClient(asyncAdapter)
          .credentialsProvider(credentialsProvider)
          .endpointOverride(role != null && role.getCustomStsEndpoint() != null ? URI.create(role.getCustomStsEndpoint()) : null)
          .region(awsRegion)
          .build();

      // This must run after the STS client exists, because RoleCredentialsProvider is built on top
      // of it. Without a role the static provider stays in place for S3 and SQS.
      credentialsProvider = role != null ? new RoleCredentialsProvider(stsAsyncClient, role) : credentialsProvider;

      // Endpoint overrides are optional; a null URI is handed to the delegate when no custom
      // endpoint is configured.
      URI serviceEndpoint = customServiceEndpoint != null ? URI.create(customServiceEndpoint) : null;
      URI sqsEndpoint = customSqsEndpoint != null ? URI.create(customSqsEndpoint) : null;
      this.s3AsyncClient = new S3AsyncClientDelegate(asyncAdapter, credentialsProvider, awsRegion, serviceEndpoint);
      this.sqsAsyncClient = new SqsAsyncClientDelegate(asyncAdapter, credentialsProvider, awsRegion, sqsEndpoint);
    } catch (Exception e) {
      throw wrapConnectionException(e);
    }
    // Passes this connection to the factory; at this point all three client fields are already
    // assigned, and only the mapper field itself is still unset.
    this.modelMapper = ModelMapperFactory.modelMapper(this);
  }

  @Override
  public void disconnect() {
    logger.debug("Disconnecting S3 connection...");
    // Closes S3 first, then SQS, then STS, the same client that backs role credentials for the
    // other two.
    s3AsyncClient.close();
    sqsAsyncClient.close();
    stsAsyncClient.close();
  }

  @Override
  public void validate() {
    logger.debug("Validating S3 client connection...");
    // Checks the connection by listing buckets and blocking for at most 30 seconds for the result.
    try {
      s3AsyncClient.listBuckets().get(30, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // Restores the thread's interrupt flag before wrapping, so code further up the stack can
      // still see that the thread was interrupted.
      Thread.currentThread().interrupt();
      throw new S3RuntimeException(e);
    } catch (ExecutionException e) {
      // Unwraps the future's failure so wrapConnectionException can inspect the real SDK message
      // and report bad keys, region or role as UnauthorizedException.
      throw wrapConnectionException(e.getCause());
    } catch (TimeoutException e) {
      // A slow reply is reported as a timeout type instead of the generic runtime exception.
      throw new S3TimeoutException(e);
    }
    logger.debug("S3 client connection valid!");
  }

  /**
   * This and the other plain S3 methods forward the caller's builder consumer unchanged and return
   * the SDK future directly; failures arrive as an exceptionally completed future, not as a thrown
   * exception.
   */
  public CompletableFuture<CreateMultipartUploadResponse> createMultipartUpload(Consumer<CreateMultipartUploadRequest.Builder> request) {
    return s3AsyncClient.createMultipartUpload(request);
  }

  /**
   * The part's content travels as a separate AsyncRequestBody, since the request builder only
   * carries metadata such as bucket, key, upload id and part number.
   */
  public CompletableFuture<UploadPartResponse> uploadPart(Consumer<UploadPartRequest.Builder> request, AsyncRequestBody asyncRequestBody) {
    return s3AsyncClient.uploadPart(request, asyncRequestBody);
  }

  public CompletableFuture<UploadPartCopyResponse> uploadPartCopy(Consumer<UploadPartCopyRequest.Builder> request) {
    return s3AsyncClient.uploadPartCopy(request);
  }

  public CompletableFuture<CompleteMultipartUploadResponse> completeMultipartUpload(Consumer<CompleteMultipartUploadRequest.Builder> request) {
    return s3AsyncClient.completeMultipartUpload(request);
  }

  public CompletableFuture<AbortMultipartUploadResponse> abortMultipartUpload(Consumer<AbortMultipartUploadRequest.Builder> request) {
    return s3AsyncClient.abortMultipartUpload(request);
  }

  public CompletableFuture<ListPartsResponse> listParts(Consumer<ListPartsRequest.Builder> request) {
    return s3AsyncClient.listParts(request);
  }

  public CompletableFuture<CreateBucketResponse> createBucket(Consumer<CreateBucketRequest.Builder> createBucketRequest) {
    return s3AsyncClient.createBucket(createBucketRequest);
  }

  public CompletableFuture<DeleteBucketResponse> deleteBucket(Consumer<DeleteBucketRequest.Builder> request) {
    return s3AsyncClient.deleteBucket(request);
  }

  public CompletableFuture<DeleteBucketCorsResponse> deleteBucketCors(Consumer<DeleteBucketCorsRequest.Builder> request) {
    return s3AsyncClient.deleteBucketCors(request);
  }

  public CompletableFuture<DeleteBucketLifecycleResponse> deleteBucketLifecycle(Consumer<DeleteBucketLifecycleRequest.Builder> request) {
    return s3AsyncClient.deleteBucketLifecycle(request);
  }

  public CompletableFuture<DeleteBucketPolicyResponse> deleteBucketPolicy(Consumer<DeleteBucketPolicyRequest.Builder> request) {
    return s3AsyncClient.deleteBucketPolicy(request);
  }

  public CompletableFuture<DeleteBucketTaggingResponse> deleteBucketTagging(Consumer<DeleteBucketTaggingRequest.Builder> request) {
    return s3AsyncClient.deleteBucketTagging(request);
  }

  public CompletableFuture<DeleteBucketWebsiteResponse> deleteBucketWebsite(Consumer<DeleteBucketWebsiteRequest.Builder> request) {
    return s3AsyncClient.deleteBucketWebsite(request);
  }

  public CompletableFuture<GetBucketAclResponse> getBucketAcl(Consumer<GetBucketAclRequest.Builder> request) {
    return s3AsyncClient.getBucketAcl(request);
  }

  public CompletableFuture<GetBucketCorsResponse> getBucketCors(Consumer<GetBucketCorsRequest.Builder> request) {
    return s3AsyncClient.getBucketCors(request);
  }

  public CompletableFuture<GetBucketLifecycleConfigurationResponse> getBucketLifecycleConfiguration(Consumer<GetBucketLifecycleConfigurationRequest.Builder> request) {
    return s3AsyncClient.getBucketLifecycleConfiguration(request);
  }

  public CompletableFuture<GetBucketLocationResponse> getBucketLocation(Consumer<GetBucketLocationRequest.Builder> request) {
    return s3AsyncClient.getBucketLocation(request);
  }

  public CompletableFuture<GetBucketLoggingResponse> getBucketLogging(Consumer<GetBucketLoggingRequest.Builder> request) {
    return s3AsyncClient.getBucketLogging(request);
  }

  public CompletableFuture<GetBucketNotificationConfigurationResponse> getBucketNotificationConfiguration(Consumer<GetBucketNotificationConfigurationRequest.Builder> request) {
    return s3AsyncClient.getBucketNotificationConfiguration(request);
  }

  public CompletableFuture<GetBucketPolicyResponse> getBucketPolicy(Consumer<GetBucketPolicyRequest.Builder> request) {
    return s3AsyncClient.getBucketPolicy(request);
  }

  public CompletableFuture<GetBucketTaggingResponse> getBucketTagging(Consumer<GetBucketTaggingRequest.Builder> request) {
    return s3AsyncClient.getBucketTagging(request);
  }

  public CompletableFuture<GetBucketVersioningResponse> getBucketVersioning(Consumer<GetBucketVersioningRequest.Builder> request) {
    return s3AsyncClient.getBucketVersioning(request);
  }

  public CompletableFuture<GetBucketWebsiteResponse> getBucketWebsite(Consumer<GetBucketWebsiteRequest.Builder> request) {
    return s3AsyncClient.getBucketWebsite(request);
  }

  public CompletableFuture<ListBucketsResponse> listBuckets(Consumer<ListBucketsRequest.Builder> request) {
    return s3AsyncClient.listBuckets(request);
  }

  public CompletableFuture<PutBucketAclResponse> putBucketAcl(Consumer<PutBucketAclRequest.Builder> request) {
    return s3AsyncClient.putBucketAcl(request);
  }

  public CompletableFuture<PutBucketCorsResponse> putBucketCors(Consumer<PutBucketCorsRequest.Builder> request) {
    return s3AsyncClient.putBucketCors(request);
  }

  public CompletableFuture<PutBucketLifecycleConfigurationResponse> putBucketLifecycleConfiguration(Consumer<PutBucketLifecycleConfigurationRequest.Builder> request) {
    return s3AsyncClient.putBucketLifecycleConfiguration(request);
  }

  public CompletableFuture<PutBucketLoggingResponse> putBucketLogging(Consumer<PutBucketLoggingRequest.Builder> request) {
    return s3AsyncClient.putBucketLogging(request);
  }

  public CompletableFuture<PutBucketNotificationConfigurationResponse> putBucketNotificationConfiguration(Consumer<PutBucketNotificationConfigurationRequest.Builder> request) {
    return s3AsyncClient.putBucketNotificationConfiguration(request);
  }

  public CompletableFuture<PutBucketPolicyResponse> putBucketPolicy(Consumer<PutBucketPolicyRequest.Builder> request) {
    return s3AsyncClient.putBucketPolicy(request);
  }

  public CompletableFuture<PutBucketTaggingResponse> putBucketTagging(Consumer<PutBucketTaggingRequest.Builder> request) {
    return s3AsyncClient.putBucketTagging(request);
  }

  public CompletableFuture<PutBucketVersioningResponse> putBucketVersioning(Consumer<PutBucketVersioningRequest.Builder> request) {
    return s3AsyncClient.putBucketVersioning(request);
  }

  public CompletableFuture<PutBucketWebsiteResponse> putBucketWebsite(Consumer<PutBucketWebsiteRequest.Builder> request) {
    return s3AsyncClient.putBucketWebsite(request);
  }

  public CompletableFuture<ListMultipartUploadsResponse> listMultipartUploads(Consumer<ListMultipartUploadsRequest.Builder> request) {
    return s3AsyncClient.listMultipartUploads(request);
  }

  public CompletableFuture<CopyObjectResponse> copyObject(Consumer<CopyObjectRequest.Builder> request) {
    return s3AsyncClient.copyObject(request);
  }

  public CompletableFuture<DeleteObjectResponse> deleteObject(Consumer<DeleteObjectRequest.Builder> request) {
    return s3AsyncClient.deleteObject(request);
  }

  public CompletableFuture<DeleteObjectsResponse> deleteObjects(Consumer<DeleteObjectsRequest.Builder> request) {
    return s3AsyncClient.deleteObjects(request);
  }

  /**
   * Uses the byte-array response transformer, so the whole object body is buffered in memory
   * before the future completes.
   */
  public CompletableFuture<ResponseBytes<GetObjectResponse>> getObject(Consumer<GetObjectRequest.Builder> request) {
    return s3AsyncClient.getObject(request, AsyncResponseTransformer.toBytes());
  }

  public CompletableFuture<GetObjectAclResponse> getObjectAcl(Consumer<GetObjectAclRequest.Builder> request) {
    return s3AsyncClient.getObjectAcl(request);
  }

  public CompletableFuture<GetObjectAttributesResponse> getObjectAttributes(Consumer<GetObjectAttributesRequest.Builder> request) {
    return s3AsyncClient.getObjectAttributes(request);
  }

  public CompletableFuture<HeadObjectResponse> headObject(Consumer<HeadObjectRequest.Builder> request) {
    return s3AsyncClient.headObject(request);
  }

  /**
   * Exposed under the name listObjects but calls the ListObjectsV2 API.
   */
  public CompletableFuture<ListObjectsV2Response> listObjects(Consumer<ListObjectsV2Request.Builder> request) {
    return s3AsyncClient.listObjectsV2(request);
  }

  public CompletableFuture<ListObjectVersionsResponse> listObjectVersions(Consumer<ListObjectVersionsRequest.Builder> request) {
    return s3AsyncClient.listObjectVersions(request);
  }

  /**
   * As with uploadPart, the object content is passed separately from the request metadata.
   */
  public CompletableFuture<PutObjectResponse> putObject(Consumer<PutObjectRequest.Builder> request, AsyncRequestBody asyncRequestBody) {
    return s3AsyncClient.putObject(request, asyncRequestBody);
  }

  public CompletableFuture<PutObjectAclResponse> putObjectAcl(Consumer<PutObjectAclRequest.Builder> request) {
    return s3AsyncClient.putObjectAcl(request);
  }

  /**
   * Unlike the other S3 methods, this one returns nothing and reports only through the callback.
   * Event records are streamed into a uniquely named temp file, and the caller receives an input
   * stream over that file once the event stream finishes. The temp file is marked for deletion
   * when the JVM exits.
   */
  public void selectObjectContent(Consumer<SelectObjectContentRequest.Builder> request, CompletionCallback<InputStream, Void> callback) {
    try {
      // The random UUID in the prefix keeps concurrent select calls from sharing a record file.
      File tempRecords = File.createTempFile("s3-select-object-content-record-" + UUID.randomUUID(), null);
      tempRecords.deleteOnExit();
      FileOutputStream fos = new FileOutputStream(tempRecords);
      // The visitor is given the file stream, and each event from the response publisher is passed
      // to it to write records into the temp file.
      SelectObjectContentVisitor visitor = new SelectObjectContentVisitor(fos);

      // The future returned by selectObjectContent is not kept; success and failure are delivered
      // only by the handler callbacks built here.
      s3AsyncClient.selectObjectContent(request, SelectObjectContentResponseHandler
          .builder()
          .onEventStream(publisher -> publisher.subscribe(evenStream -> evenStream.accept(visitor))
              .whenComplete((res, ex) -> processWhenComplete(callback, ex, () -> {
                try {
                  // Wraps the temp file in FileInputStreamWrapper and passes it as the callback
                  // output without mapping.
                  processSuccessResponse(callback, new FileInputStreamWrapper(tempRecords));
                  logger.debug("Select object content response successfully processed...");
                } catch (FileNotFoundException e) {
                  // Raised inside the completion stage, so it is not caught by the outer catch
                  // block of this method.
                  throw new S3RuntimeException("Temp file for records not found", e);
                }
              }))
          )
          .onError(t -> processFailureResponse(callback, t))
          .build());
    } catch (Exception e) {
      // Covers setup failures such as being unable to create or open the temp file; these are
      // thrown to the caller, not sent to the callback.
      throw new S3RuntimeException("Exception while calling select object content", e);
    }
  }

  public CompletableFuture<RestoreObjectResponse> restoreObject(Consumer<RestoreObjectRequest.Builder> request) {
    return s3AsyncClient.restoreObject(request);
  }

  /**
   * The SQS methods follow the same pass-through pattern as the S3 ones, using the SQS delegate
   * built in the constructor.
   */
  public CompletableFuture<CreateQueueResponse> createQueue(Consumer<CreateQueueRequest.Builder> request) {
    return sqsAsyncClient.createQueue(request);
  }

  public CompletableFuture<DeleteMessageResponse> deleteMessage(Consumer<DeleteMessageRequest.Builder> request) {
    return sqsAsyncClient.deleteMessage(request);
  }

  public CompletableFuture<GetQueueAttributesResponse> getQueueAttributes(Consumer<GetQueueAttributesRequest.Builder> request) {
    return sqsAsyncClient.getQueueAttributes(request);
  }

  public CompletableFuture<GetQueueUrlResponse> getQueueUrl(Consumer<GetQueueUrlRequest.Builder> request) {
    return sqsAsyncClient.getQueueUrl(request);
  }

  public CompletableFuture<ReceiveMessageResponse> receiveMessage(Consumer<ReceiveMessageRequest.Builder> request) {
    return sqsAsyncClient.receiveMessage(request);
  }

  public CompletableFuture<SetQueueAttributesResponse> setQueueAttributes(Consumer<SetQueueAttributesRequest.Builder> request) {
    return sqsAsyncClient.setQueueAttributes(request);
  }

  /**
   * Converts an SDK response or other source into a new instance of the given type using the
   * mapper from the constructor.
   */
  public <T> T map(Object source, Class<T> type) {
    return modelMapper.map(source, type);
  }

  /**
   * The mapper fills the supplied SDK builder in place, and the built result is returned; the
   * builder passed in is therefore changed by this call.
   */
  public <T> T map(Object source, SdkBuilder<?, T> builder) {
    modelMapper.map(source, builder);
    return builder.build();
  }

  /**
   * A null response skips mapping and gives a Result with null output; otherwise the response is
   * mapped to modelClass before the callback succeeds.
   */
  public <A> void processSuccessResponse(CompletionCallback<A, Void> callback, Object response, Class<A> modelClass) {
    callback.success(Result.<A, Void>builder()
        .output(response == null ? null : map(response, modelClass))
        .build());
  }

  /**
   * Passes the response through as the output with no mapping, for values that are already in
   * their final type.
   */
  public <A> void processSuccessResponse(CompletionCallback<A, Void> callback, A response) {
    callback.success(Result.<A, Void>builder().output(response).build());
  }

  /**
   * Reports success with a null output, for operations that have no payload to return.
   */
  public void processEmptyResponse(CompletionCallback<?, Void> callback) {
    processSuccessResponse(callback, null);
  }

  /**
   * Turns any failure into a RuntimeException suitable for the callback. A CompletionException
   * chain is peeled away, and an AwsServiceException is matched by error code against the
   * S3ErrorType names, then by HTTP status. Anything else becomes S3_ERROR. If the unwrapped cause
   * is null, the result is an S3_ERROR exception with a null cause.
   */
  public RuntimeException wrapException(Throwable throwable) {
    // Unwrap the async completion wrappers to reach the actual failure
    while (throwable instanceof CompletionException) {
      throwable = throwable.getCause();
    }
    // A separate variable is needed because throwable is reassigned in the loop, and the lambdas
    // below can only capture an effectively final value.
    Throwable initialCause = throwable;
    if (initialCause instanceof AwsServiceException) {
      // Optional.of is safe here because of the instanceof check; the chain below empties only
      // when error details or the code are null, or no constant matches.
      Optional<AwsServiceException> awsServiceException = Optional.of((AwsServiceException) initialCause);
      return awsServiceException
          .map(AwsServiceException::awsErrorDetails)
          .map(AwsErrorDetails::errorCode)
          .map(code -> S3_ERROR_TYPES.stream()
              .filter(s3ErrorType -> snakeToCamel(s3ErrorType.name()).equals(code))
              .findAny())
          .filter(Optional::isPresent)
          .map(Optional::get)
          .<RuntimeException>map(error -> new ModuleException(error, initialCause))
          .orElseGet(() -> errorByCode(awsServiceException
              .map(SdkServiceException::statusCode)
              .orElse(0), initialCause));
    }
    return new ModuleException(S3ErrorType.S3_ERROR, initialCause);
  }

  /**
   * Shared completion step: a non-null throwable goes to the callback as an error and the runnable
   * is skipped; otherwise only the runnable runs and is responsible for reporting success.
   */
  public <A> void processWhenComplete(CompletionCallback<A, Void> callback, Throwable throwable, Runnable runnable) {
    if (throwable != null) {
      processFailureResponse(callback, throwable);
    } else {
      runnable.run();
    }
  }

  /**
   * Every failure delivered to a callback by this class passes through wrapException, so callers
   * always receive a mapped error.
   */
  private <A> void processFailureResponse(CompletionCallback<A, Void> callback, Throwable throwable) {
    callback.error(wrapException(throwable));
  }

  /**
   * Only four statuses have dedicated types: 400, 403, 500 and 503. Any other status, for example
   * 404 or the 0 default, yields a plain S3RuntimeException instead of a ModuleException.
   */
  private RuntimeException errorByCode(Integer code, Throwable cause) {
    switch (code) {
      case 400:
        return new ModuleException(S3ErrorType.BAD_REQUEST, cause);
      case 403:
        return new ModuleException(S3ErrorType.FORBIDDEN, cause);
      case 500:
        return new ModuleException(S3ErrorType.SERVICE_ERROR, cause);
      case 503:
        return new ModuleException(S3ErrorType.SERVER_BUSY, cause);
      default:
        return new S3RuntimeException(cause);
    }
  }

  /**
   * Classifies errors raised while connecting or validating by searching the exception message for
   * known SDK text. Any match on access key, secret key, region or role wording gives
   * UnauthorizedException; anything else, including a null message, gives S3RuntimeException.
   */
  private MuleRuntimeException wrapConnectionException(Throwable t) {
    if (t.getMessage() == null) {
      return new S3RuntimeException(t);
    }
    boolean invalidAccessKey = t.getMessage().contains("The AWS Access Key Id you provided does not exist in our records.")
        || t.getMessage().contains("The security token included in the request is invalid.")
        || t.getMessage().contains("Access key ID cannot be blank.");
    boolean invalidSecretKey = t.getMessage()
        .contains("The request signature we calculated does not match the signature you provided.")
        || t.getMessage().contains("The authorization header is malformed; the Credential is mal-formed;")
        || t.getMessage().contains("Secret access key cannot be blank.");
    // Both fragments must appear: a message containing "Configured region" without "resulted in an
    // invalid URI:" is not treated as a bad region.
    boolean invalidRegion = t.getMessage().contains("Configured region") &&
        t.getMessage().contains("resulted in an invalid URI:");
    // A role problem is recognised only when the message contains both "validation error" and
    // "detected:".
    boolean invalidRole = t.getMessage().contains("validation error") &&
        t.getMessage().contains("detected:");
    return !(invalidAccessKey || invalidSecretKey || invalidRegion || invalidRole) ? new S3RuntimeException(t)
        : new UnauthorizedException(t);
  }

  /**
   * Turns an enum name into the AWS error-code style by splitting on underscores and capitalising
   * each lower-cased piece. For example, SERVER_BUSY becomes ServerBusy and S3_ERROR becomes
   * S3Error.
   */
  private static String snakeToCamel(String snakeCaseString) {
    return Arrays.stream(snakeCaseString.split("_"))
        .map(w -> StringUtils.capitalize(w.toLowerCase()))
        .collect(Collectors.joining(""));
  }
}
