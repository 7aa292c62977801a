/*
 * Wraps an AWS SDK SqsClient as the connector's connection, exposing one method per SQS API call.
 * validate proves the connection usable by looking up a named test queue, and disconnect closes
 * the client, after which no call through this object can succeed. Message-level calls (send, send
 * batch, receive, delete, delete batch, change visibility) go through invoke, which turns S3
 * failures nested inside SDK exceptions into connector exceptions. The queue-administration calls
 * go straight to the client and let SDK exceptions reach the caller untouched.
 */
package org.mule.extension.sqs.internal.connection;

import java.util.List;
import java.util.function.Function;

import org.mule.connectors.commons.template.connection.ConnectorConnection;
import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.extension.sqs.internal.error.SQSExceptionHandler;
import org.mule.extension.sqs.internal.error.exception.MissingTestQueueArnException;
import org.mule.extension.sqs.internal.error.exception.S3BucketAccessDeniedException;
import org.mule.extension.sqs.internal.error.exception.S3BucketNotFoundException;
import org.mule.extension.sqs.internal.error.exception.SQSRuntimeException;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.AddPermissionRequest;
import software.amazon.awssdk.services.sqs.model.AddPermissionResponse;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchRequest;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchResponse;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityRequest;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityResponse;
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest;
import software.amazon.awssdk.services.sqs.model.CreateQueueResponse;
import software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageBatchResponse;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageResponse;
import software.amazon.awssdk.services.sqs.model.DeleteQueueRequest;
import software.amazon.awssdk.services.sqs.model.DeleteQueueResponse;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesResponse;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlResponse;
import software.amazon.awssdk.services.sqs.model.ListDeadLetterSourceQueuesRequest;
import software.amazon.awssdk.services.sqs.model.ListDeadLetterSourceQueuesResponse;
import software.amazon.awssdk.services.sqs.model.ListQueuesRequest;
import software.amazon.awssdk.services.sqs.model.ListQueuesResponse;
import software.amazon.awssdk.services.sqs.model.PurgeQueueRequest;
import software.amazon.awssdk.services.sqs.model.PurgeQueueResponse;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;
import software.amazon.awssdk.services.sqs.model.RemovePermissionRequest;
import software.amazon.awssdk.services.sqs.model.RemovePermissionResponse;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequestEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResponse;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageResponse;
import software.amazon.awssdk.services.sqs.model.SetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.SetQueueAttributesResponse;

public class SQSConnection implements ConnectorConnection {

    /**
     * Queue name, not a URL, that validate looks up. A null value fails validation before any
     * request is made.
     */
    private final String testQueueName;
    /**
     * Owned by this connection and used by every method. It is closed only in disconnect.
     */
    private final SqsClient sqsClient;

    public SQSConnection(SqsClient client, String testQueueName) {
        this.sqsClient = client;
        this.testQueueName = testQueueName;
    }

    @Override
    public void disconnect() {
        sqsClient.close();
    }

    @Override
    public void validate() {
        // Checked first so that a missing name is reported as INVALID_DATA rather than surfacing
        // as an SDK or service error.
        if (testQueueName == null) {
            throw new MissingTestQueueArnException(SQSErrorType.INVALID_DATA);
        }

        try {
            // The response is discarded. A successful lookup is the only signal that the client
            // can reach SQS and the test queue exists.
            sqsClient.getQueueUrl(GetQueueUrlRequest.builder().queueName(testQueueName).build());
        } catch (AwsServiceException | SdkClientException e) {
            // Both service-side errors and client-side failures such as network or credential
            // problems are converted by SQSExceptionHandler. Other runtime exceptions pass through
            // unconverted.
            throw SQSExceptionHandler.wrapException(e);
        }
    }

    /**
     * Called directly rather than through invoke, so any SdkException, including one caused by S3,
     * reaches the caller unconverted.
     */
    public AddPermissionResponse addPermission(AddPermissionRequest addPermissionRequest) {
        return sqsClient.addPermission(addPermissionRequest);
    }

    public ChangeMessageVisibilityResponse changeMessageVisibility(ChangeMessageVisibilityRequest changeMessageVisibilityRequest) {
        // Routed through invoke so that S3 failures behind the SDK exception map to connector
        // error types.
        return invoke(sqsClient::changeMessageVisibility, changeMessageVisibilityRequest);
    }

    public ChangeMessageVisibilityBatchResponse changeMessageVisibilityBatch(
            ChangeMessageVisibilityBatchRequest changeMessageVisibilityBatchRequest) {
        return invoke(sqsClient::changeMessageVisibilityBatch, changeMessageVisibilityBatchRequest);
    }

    public CreateQueueResponse createQueue(CreateQueueRequest createQueueRequest) {
        return sqsClient.createQueue(createQueueRequest);
    }

    public DeleteMessageResponse deleteMessage(DeleteMessageRequest deleteMessageRequest) {
        return invoke(sqsClient::deleteMessage, deleteMessageRequest);
    }

    public DeleteMessageBatchResponse deleteMessageBatch(DeleteMessageBatchRequest deleteMessageBatchRequest) {
        return invoke(sqsClient::deleteMessageBatch, deleteMessageBatchRequest);
    }

    public DeleteQueueResponse deleteQueue(DeleteQueueRequest deleteQueueRequest) {
        return sqsClient.deleteQueue(deleteQueueRequest);
    }

    public GetQueueUrlResponse getQueueUrl(GetQueueUrlRequest getQueueUrlRequest) {
        return sqsClient.getQueueUrl(getQueueUrlRequest);
    }

    public ListDeadLetterSourceQueuesResponse listDeadLetterSourceQueues(
            ListDeadLetterSourceQueuesRequest listDeadLetterSourceQueuesRequest) {
        return sqsClient.listDeadLetterSourceQueues(listDeadLetterSourceQueuesRequest);
    }

    public ListQueuesResponse listQueues(ListQueuesRequest listQueuesRequest) {
        return sqsClient.listQueues(listQueuesRequest);
    }

    public PurgeQueueResponse purgeQueue(PurgeQueueRequest purgeQueueRequest) {
        return sqsClient.purgeQueue(purgeQueueRequest);
    }

    public RemovePermissionResponse removePermission(RemovePermissionRequest removePermissionRequest) {
        return sqsClient.removePermission(removePermissionRequest);
    }

    public SendMessageResponse sendMessage(SendMessageRequest sendMessageRequest) {
        return invoke(sqsClient::sendMessage, sendMessageRequest);
    }

    public SendMessageBatchResponse sendMessageBatch(String queueUrl, List<SendMessageBatchRequestEntry> entries) {
        // Builds the request inside the lambda from queueUrl and entries. The lambda parameter
        // shadows the field, but invoke is handed the field itself, so the same client is used.
        return invoke(sqsClient -> sqsClient.sendMessageBatch(SendMessageBatchRequest.builder().queueUrl(queueUrl).entries(entries).build()), sqsClient);
    }

    public SetQueueAttributesResponse setQueueAttributes(SetQueueAttributesRequest setQueueAttributesRequest) {
        return sqsClient.setQueueAttributes(setQueueAttributesRequest);
    }

    public GetQueueAttributesResponse getQueueAttributes(GetQueueAttributesRequest getQueueAttributesRequest) {
        return sqsClient.getQueueAttributes(getQueueAttributesRequest);
    }

    public ReceiveMessageResponse receiveMessage(ReceiveMessageRequest receiveMessageRequest) {
        return invoke(sqsClient::receiveMessage, receiveMessageRequest);
    }

    /**
     * Applies the given client call to its request and only intervenes when an SdkException
     * escapes. Being generic over request and response types lets each wrapped method pass a
     * method reference.
     */
    private <T, R> R invoke(Function<T, R> function, T param) {
        try {
            return function.apply(param);
        } catch (SdkException e) {
            // Only the immediate cause is inspected. An S3Exception thrown directly, or nested
            // more than one level deep, falls through to the rethrow below.
            if (e.getCause() instanceof S3Exception) {
                S3Exception amazonS3Exception = (S3Exception) e.getCause();
                // Maps the S3 HTTP status: 403 becomes S3BucketAccessDeniedException, 404 becomes
                // S3BucketNotFoundException, and any other status such as 500 becomes
                // SQSRuntimeException wrapping the S3 exception. The first two carry the S3
                // message text.
                switch (amazonS3Exception.statusCode()) {
                    case 403:
                        throw new S3BucketAccessDeniedException(amazonS3Exception.getMessage(), SQSErrorType.S3_BUCKET_ACCESS_DENIED);
                    case 404:
                        throw new S3BucketNotFoundException(amazonS3Exception.getMessage(), SQSErrorType.S3_BUCKET_NOT_FOUND);
                    default:
                        throw new SQSRuntimeException(amazonS3Exception);
                }
            }
            // Any SdkException without an S3 cause is rethrown unchanged, so callers of the
            // wrapped methods still see SDK types, unlike validate, which converts them.
            throw e;
        }
    }
}
