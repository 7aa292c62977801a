/*
 * Exposes the SQS API as connector operations. Each method builds an AWS SDK request from its
 * parameters, sends it through the SQSConnection, and converts the response with SQSModelFactory
 * or returns a field of it. Operations with an optional queueUrl resolve it through config.getUrl,
 * while createQueue, getQueueUrl and listQueues need no configuration. The delete and
 * change-visibility batches build their BatchResult here from the succeeded ids and the failed
 * entries. The only check made in this class is the wait-time range in receiveMessages.
 */
package org.mule.extension.sqs.internal.operation;

import static org.mule.extension.sqs.internal.config.SQSConfiguration.MAX_WAIT_TIME;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.extension.sqs.api.model.BatchResult;
import org.mule.extension.sqs.api.model.BatchResultErrorEntry;
import org.mule.extension.sqs.api.model.ChangeMessageVisibilityBatchRequestEntry;
import org.mule.extension.sqs.api.model.DeleteMessageBatchRequestEntry;
import org.mule.extension.sqs.api.model.Message;
import org.mule.extension.sqs.api.model.SendMessageResult;
import org.mule.extension.sqs.internal.config.SQSConfiguration;
import org.mule.extension.sqs.internal.connection.SQSConnection;
import org.mule.extension.sqs.internal.error.SQSErrorType;
import org.mule.extension.sqs.internal.error.exception.WaitTimeOutOfRangeException;
import org.mule.extension.sqs.internal.error.provider.AddPermissionErrorTypeProvider;
import org.mule.extension.sqs.internal.error.provider.ChangeMessageVisibilityErrorTypeProvider;
import org.mule.extension.sqs.internal.error.provider.CommonErrorTypeProvider;
import org.mule.extension.sqs.internal.error.provider.CreateQueueErrorTypeProvider;
import org.mule.extension.sqs.internal.error.provider.LargePayloadErrorTypeProvider;
import org.mule.extension.sqs.internal.error.provider.PurgeQueueErrorTypeProvider;
import org.mule.extension.sqs.internal.error.provider.ReadErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

import software.amazon.awssdk.services.sqs.model.AddPermissionRequest;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchRequest;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchResponse;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchResultEntry;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityRequest;
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageBatchResponse;
import software.amazon.awssdk.services.sqs.model.DeleteMessageBatchResultEntry;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.DeleteQueueRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.ListDeadLetterSourceQueuesRequest;
import software.amazon.awssdk.services.sqs.model.ListQueuesRequest;
import software.amazon.awssdk.services.sqs.model.ListQueuesResponse;
import software.amazon.awssdk.services.sqs.model.PurgeQueueRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.RemovePermissionRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageResponse;
import software.amazon.awssdk.services.sqs.model.SetQueueAttributesRequest;

/**
 * The SQS operations: messages (send, receive, delete, change visibility, one or a batch), queues and permissions.
 * Operations that take a queue URL fall back to the configuration's default queue URL.
 */
public class SQSOperations {

  /**
   * Each Message field maps to one builder call, and a field left null is handed to the builder as
   * null. getMessageAttributes converts the connector's attribute map to the SDK's form.
   */
  @DisplayName("Send message")
  @Summary("Sends a message to the specified queue.")
  @Throws(LargePayloadErrorTypeProvider.class)
  public SendMessageResult sendMessage(@Config SQSConfiguration config, @Connection SQSConnection connection,
                                       @Content Message message, @Optional String queueUrl) {
    SendMessageResponse response = connection.sendMessage(SendMessageRequest.builder()
        .queueUrl(config.getUrl(queueUrl))
        .messageBody(message.getBody())
        .delaySeconds(message.getDelaySeconds())
        .messageAttributes(SQSModelFactory.getMessageAttributes(message.getMessageAttributes()))
        .messageGroupId(message.getGroupId())
        .messageDeduplicationId(message.getDeduplicationId())
        .build());
    // The arguments go in the order id, body digest, attribute digest. This differs from the
    // SendMessageResult constructor's order, so the factory's parameter order matters when either
    // side changes.
    return SQSModelFactory.getSendMessageResult(response.messageId(), response.md5OfMessageBody(),
                                                response.md5OfMessageAttributes());
  }

  /**
   * Unlike the other batches, the connection receives the resolved URL and the converted entries
   * and builds the SDK request itself. The factory turns its answer into a BatchResult.
   */
  @DisplayName("Send message batch")
  @Summary("Sends up to ten messages to the specified queue in one call.")
  @Throws(LargePayloadErrorTypeProvider.class)
  public BatchResult sendMessageBatch(@Config SQSConfiguration config, @Connection SQSConnection connection,
                                      @Content List<Message> messages, @Optional String queueUrl) {
    return SQSModelFactory.getSendMessageBatchResult(connection
        .sendMessageBatch(config.getUrl(queueUrl), SQSModelFactory.getSendMessageBatchRequestEntries(messages)));
  }

  /**
   * maxNumberOfMessages defaults to 1, and waitTime comes from the configuration unless the
   * operation overrides it.
   */
  @DisplayName("Receive messages")
  @Summary("Retrieves up to ten messages from the specified queue, with all their attributes.")
  @Throws(ReadErrorTypeProvider.class)
  public List<Message> receiveMessages(@Config SQSConfiguration config, @Connection SQSConnection connection,
                                       @Optional(defaultValue = "1") int maxNumberOfMessages,
                                       @Optional Integer visibilityTimeout,
                                       @ConfigOverride int waitTime,
                                       @Optional String queueUrl) {
    // Rejects a waitTime below 0 or above MAX_WAIT_TIME with a PARAMETER_OUT_OF_RANGE error before
    // any request is sent. For example, -1 fails, while 0, a short poll, passes.
    if (waitTime < 0 || waitTime > MAX_WAIT_TIME) {
      throw new WaitTimeOutOfRangeException(waitTime, SQSErrorType.PARAMETER_OUT_OF_RANGE);
    }
    // All in both name lists asks for every system attribute and every message attribute. Each SDK
    // message is wrapped into a Message, and an empty receive yields an empty list. A null
    // visibilityTimeout is left unset, so the queue's own timeout applies.
    return connection.receiveMessage(ReceiveMessageRequest.builder()
        .queueUrl(config.getUrl(queueUrl))
        .attributeNamesWithStrings("All")
        .messageAttributeNames("All")
        .maxNumberOfMessages(maxNumberOfMessages)
        .visibilityTimeout(visibilityTimeout)
        .waitTimeSeconds(waitTime)
        .build())
        .messages().stream().map(SQSModelFactory::wrapMessage).collect(Collectors.toList());
  }

  /**
   * Deletion is by receipt handle, not message id, so the handle must come from an earlier
   * receive.
   */
  @DisplayName("Delete message")
  @Summary("Deletes the message with the given receipt handle from the specified queue.")
  @Throws(LargePayloadErrorTypeProvider.class)
  public void deleteMessage(@Config SQSConfiguration config, @Connection SQSConnection connection,
                            String receiptHandle, @Optional String queueUrl) {
    connection.deleteMessage(DeleteMessageRequest.builder().queueUrl(config.getUrl(queueUrl))
        .receiptHandle(receiptHandle).build());
  }

  /**
   * The factory converts the entries. The result holds the ids of succeeded entries in the
   * response's order, plus the failures converted by failed.
   */
  @DisplayName("Delete message batch")
  @Summary("Deletes up to ten messages from the specified queue in one call.")
  @Throws(LargePayloadErrorTypeProvider.class)
  public BatchResult deleteMessageBatch(@Config SQSConfiguration config, @Connection SQSConnection connection,
                                        @Content List<DeleteMessageBatchRequestEntry> receiptHandles,
                                        @Optional String queueUrl) {
    DeleteMessageBatchResponse response = connection.deleteMessageBatch(DeleteMessageBatchRequest.builder()
        .queueUrl(config.getUrl(queueUrl))
        .entries(SQSModelFactory.getDeleteMessageBatchRequestEntries(receiptHandles))
        .build());
    return new BatchResult(response.successful().stream().map(DeleteMessageBatchResultEntry::id)
        .collect(Collectors.toList()), failed(response.failed()));
  }

  /**
   * visibilityTimeout is a primitive int and is always sent, unlike the optional Integer in
   * receiveMessages.
   */
  @DisplayName("Change message visibility")
  @Summary("Changes the visibility timeout of the message with the given receipt handle.")
  @Throws(ChangeMessageVisibilityErrorTypeProvider.class)
  public void changeMessageVisibility(@Config SQSConfiguration config, @Connection SQSConnection connection,
                                      String receiptHandle, int visibilityTimeout, @Optional String queueUrl) {
    connection.changeMessageVisibility(ChangeMessageVisibilityRequest.builder().queueUrl(config.getUrl(queueUrl))
        .receiptHandle(receiptHandle).visibilityTimeout(visibilityTimeout).build());
  }

  /**
   * Same shape as deleteMessageBatch: the result holds the succeeded entry ids plus the failed
   * entries converted by failed.
   */
  @DisplayName("Change message visibility batch")
  @Summary("Changes the visibility timeout of up to ten messages in one call.")
  @Throws(ChangeMessageVisibilityErrorTypeProvider.class)
  public BatchResult changeMessageVisibilityBatch(@Config SQSConfiguration config,
                                                  @Connection SQSConnection connection,
                                                  @Content List<ChangeMessageVisibilityBatchRequestEntry> receiptHandles,
                                                  @Optional String queueUrl) {
    ChangeMessageVisibilityBatchResponse response =
        connection.changeMessageVisibilityBatch(ChangeMessageVisibilityBatchRequest.builder()
            .queueUrl(config.getUrl(queueUrl))
            .entries(SQSModelFactory.getChangeMessageVisibilityBatchRequestEntries(receiptHandles))
            .build());
    return new BatchResult(response.successful().stream().map(ChangeMessageVisibilityBatchResultEntry::id)
        .collect(Collectors.toList()), failed(response.failed()));
  }

  @DisplayName("Create queue")
  @Summary("Creates a queue with the given name and attributes and returns its URL.")
  @Throws(CreateQueueErrorTypeProvider.class)
  public String createQueue(@Connection SQSConnection connection, String queueName,
                            @Optional @NullSafe Map<String, String> attributes) {
    return connection.createQueue(CreateQueueRequest.builder().queueName(queueName)
        .attributesWithStrings(attributes).build()).queueUrl();
  }

  /**
   * With queueUrl omitted, this deletes whatever queue config.getUrl resolves to, together with
   * its messages.
   */
  @DisplayName("Delete queue")
  @Summary("Deletes the specified queue.")
  @Throws(CommonErrorTypeProvider.class)
  public void deleteQueue(@Config SQSConfiguration config, @Connection SQSConnection connection,
                          @Optional String queueUrl) {
    connection.deleteQueue(DeleteQueueRequest.builder().queueUrl(config.getUrl(queueUrl)).build());
  }

  /**
   * Looks the URL up by name. When an owner account id is given, the lookup is made in that
   * account's queues.
   */
  @DisplayName("Get queue URL")
  @Summary("Returns the URL of the queue with the given name.")
  @Throws(CommonErrorTypeProvider.class)
  public String getQueueUrl(@Connection SQSConnection connection, String queueName,
                            @Optional String queueOwnerAWSAccountId) {
    return connection.getQueueUrl(GetQueueUrlRequest.builder().queueName(queueName)
        .queueOwnerAWSAccountId(queueOwnerAWSAccountId).build()).queueUrl();
  }

  /**
   * Follows nextToken until the service returns none, so every page is gathered in page order. For
   * example, pages of 2 and 1 URLs give a list of 3.
   */
  @DisplayName("List queues")
  @Summary("Returns the URLs of the queues, only those whose names start with the prefix when one is given.")
  @Throws(CommonErrorTypeProvider.class)
  public List<String> listQueues(@Connection SQSConnection connection, @Optional String queueNamePrefix) {
    List<String> queueUrls = new ArrayList<>();
    // A null token requests the first page, and the do-while makes at least one call even when no
    // queues exist.
    String nextToken = null;
    do {
      ListQueuesResponse response = connection.listQueues(ListQueuesRequest.builder()
          .queueNamePrefix(queueNamePrefix).nextToken(nextToken).build());
      queueUrls.addAll(response.queueUrls());
      nextToken = response.nextToken();
    } while (nextToken != null);
    return queueUrls;
  }

  /**
   * Returns the queue URLs from the single response of this one call.
   */
  @DisplayName("List dead letter source queues")
  @Summary("Returns the URLs of the queues that have the specified queue as their dead-letter queue.")
  @Throws(CommonErrorTypeProvider.class)
  public List<String> listDeadLetterSourceQueues(@Config SQSConfiguration config, @Connection SQSConnection connection,
                                                 @Optional String queueUrl) {
    return connection.listDeadLetterSourceQueues(ListDeadLetterSourceQueuesRequest.builder()
        .queueUrl(config.getUrl(queueUrl)).build()).queueUrls();
  }

  /**
   * Removes all messages but keeps the queue and its attributes, unlike deleteQueue.
   */
  @DisplayName("Purge queue")
  @Summary("Deletes all the messages of the specified queue.")
  @Throws(PurgeQueueErrorTypeProvider.class)
  public void purgeQueue(@Config SQSConfiguration config, @Connection SQSConnection connection,
                         @Optional String queueUrl) {
    connection.purgeQueue(PurgeQueueRequest.builder().queueUrl(config.getUrl(queueUrl)).build());
  }

  /**
   * attributeNames defaults to the single name All, which asks for every attribute. Keys and
   * values come back as plain strings.
   */
  @DisplayName("Get queue attributes")
  @Summary("Returns the requested attributes of the specified queue, all of them by default.")
  @Throws(CommonErrorTypeProvider.class)
  public Map<String, String> getQueueAttributes(@Config SQSConfiguration config, @Connection SQSConnection connection,
                                                @Optional(defaultValue = "All") List<String> attributeNames,
                                                @Optional String queueUrl) {
    return connection.getQueueAttributes(GetQueueAttributesRequest.builder().queueUrl(config.getUrl(queueUrl))
        .attributeNamesWithStrings(attributeNames).build()).attributesAsStrings();
  }

  /**
   * Only the attributes in the map are sent, and the queue's other attributes stay as they were.
   */
  @DisplayName("Set queue attributes")
  @Summary("Sets the given attributes of the specified queue.")
  @Throws(CommonErrorTypeProvider.class)
  public void setQueueAttributes(@Config SQSConfiguration config, @Connection SQSConnection connection,
                                 Map<String, String> attributes, @Optional String queueUrl) {
    connection.setQueueAttributes(SetQueueAttributesRequest.builder().queueUrl(config.getUrl(queueUrl))
        .attributesWithStrings(attributes).build());
  }

  /**
   * The label names the permission, and removePermission uses it to revoke the permission later.
   * accountIds and actions are sent as the given lists.
   */
  @DisplayName("Add permission")
  @Summary("Grants the given AWS accounts the given actions on the specified queue, under a label.")
  @Throws(AddPermissionErrorTypeProvider.class)
  public void addPermission(@Config SQSConfiguration config, @Connection SQSConnection connection, String label,
                            List<String> accountIds, List<String> actions, @Optional String queueUrl) {
    connection.addPermission(AddPermissionRequest.builder().queueUrl(config.getUrl(queueUrl)).label(label)
        .awsAccountIds(accountIds).actions(actions).build());
  }

  @DisplayName("Remove permission")
  @Summary("Revokes the permission with the given label from the specified queue.")
  @Throws(CommonErrorTypeProvider.class)
  public void removePermission(@Config SQSConfiguration config, @Connection SQSConnection connection, String label,
                               @Optional String queueUrl) {
    connection.removePermission(RemovePermissionRequest.builder().queueUrl(config.getUrl(queueUrl)).label(label)
        .build());
  }

  /**
   * Converts each SDK error entry into the connector's BatchResultErrorEntry through
   * SQSModelFactory.transform, keeping their order. An empty list yields an empty list.
   */
  private static List<BatchResultErrorEntry> failed(List<software.amazon.awssdk.services.sqs.model.BatchResultErrorEntry> entries) {
    return entries.stream().map(SQSModelFactory::transform).collect(Collectors.toList());
  }
}
