/*
 * Converts between the connector's own model beans and AWS SDK v2 SQS model objects in both
 * directions, with static methods only and no shared state. Outbound helpers turn lists of batch
 * request entries, messages and attribute maps into SDK objects built through their builders;
 * inbound helpers turn SDK batch responses and received messages into BatchResult, Message and
 * flat property maps. Binary attribute values cross the boundary as an InputStream on the
 * connector side and as SdkBytes or a byte buffer on the SDK side. Null or empty input lists and
 * maps give empty results rather than null.
 */
package org.mule.extension.sqs.internal.operation;

import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.extension.sqs.api.model.BatchResult;
import org.mule.extension.sqs.api.model.BatchResultErrorEntry;
import org.mule.extension.sqs.api.model.ChangeMessageVisibilityBatchRequestEntry;
import org.mule.extension.sqs.api.model.DeleteMessageBatchRequestEntry;
import org.mule.extension.sqs.api.model.Message;
import org.mule.extension.sqs.api.model.MessageAttributeValue;
import org.mule.extension.sqs.api.model.SendMessageResult;
import org.mule.runtime.core.api.util.IOUtils;

import software.amazon.awssdk.core.BytesWrapper;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequestEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResponse;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResultEntry;

/**
 * A Factory for transformation between amazon sqs bean and internal bean.
 *
 */
public class SQSModelFactory {

  /**
   * Private so the class cannot be instantiated; all behaviour is reached through the static
   * methods.
   */
  private SQSModelFactory() {};

  /**
   * Copies id, senderFault, code and message field by field; getBatchResultErrorEntries calls this
   * once per failed entry of a batch response.
   */
  public static BatchResultErrorEntry transform(software.amazon.awssdk.services.sqs.model.BatchResultErrorEntry awsBatchResultErrorEntry) {
    return new BatchResultErrorEntry(awsBatchResultErrorEntry.id(),
                                     awsBatchResultErrorEntry.senderFault(),
                                     awsBatchResultErrorEntry.code(),
                                     awsBatchResultErrorEntry.message());
  }

  /**
   * Builds one SDK entry per input entry, keeping order and ids so the batch response can be
   * matched back to requests; null or empty input yields an empty mutable list, never null.
   */
  public static List<software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry> getChangeMessageVisibilityBatchRequestEntries(List<ChangeMessageVisibilityBatchRequestEntry> requestEntries) {
    List<software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry> awsRequestEntries = new ArrayList<>();
    if (requestEntries != null && !requestEntries.isEmpty()) {
      for (ChangeMessageVisibilityBatchRequestEntry requestEntry : requestEntries) {
        software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry awsRequestEntry = software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry.builder()
            .id(requestEntry.getId())
            .receiptHandle(requestEntry.getReceiptHandle())
            .visibilityTimeout(requestEntry.getVisibilityTimeout())
            .build();
        awsRequestEntries.add(awsRequestEntry);
      }
    }
    return awsRequestEntries;

  }

  /**
   * Same mapping as the visibility variant but carries only id and receipt handle; null or empty
   * input yields an empty list.
   */
  public static List<software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequestEntry> getDeleteMessageBatchRequestEntries(List<DeleteMessageBatchRequestEntry> requestEntries) {
    List<software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequestEntry> awsRequestEntries = new ArrayList<>();
    if (requestEntries != null && !requestEntries.isEmpty()) {
      for (DeleteMessageBatchRequestEntry requestEntry : requestEntries) {
        software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequestEntry awsRequestEntry = software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequestEntry.builder()
            .id(requestEntry.getId())
            .receiptHandle(requestEntry.getReceiptHandle())
            .build();
        awsRequestEntries.add(awsRequestEntry);
      }
    }
    return awsRequestEntries;
  }

  /**
   * Keys are kept as given and a new HashMap is returned, empty for null or empty input. A null
   * value in the map would fail on getDataType, so each entry must be non-null.
   */
  public static Map<String, software.amazon.awssdk.services.sqs.model.MessageAttributeValue> getMessageAttributes(Map<String, org.mule.extension.sqs.api.model.MessageAttributeValue> messageAttributes) {
    Map<String, software.amazon.awssdk.services.sqs.model.MessageAttributeValue> awsMessageAttributes = new HashMap<>();
    if (messageAttributes != null && !messageAttributes.isEmpty()) {
      for (Map.Entry<String, MessageAttributeValue> entry : messageAttributes.entrySet()) {
        MessageAttributeValue attributeValue = entry.getValue();
        // The binary stream is read fully into a byte array and wrapped as SdkBytes, which
        // consumes the stream; a null stream leaves binaryValue null so only the string value is
        // sent.
        software.amazon.awssdk.services.sqs.model.MessageAttributeValue awsMsgAttributeValue = software.amazon.awssdk.services.sqs.model.MessageAttributeValue.builder()
            .dataType(attributeValue.getDataType())
            .stringValue(attributeValue.getStringValue())
            .binaryValue(Optional.ofNullable(attributeValue.getBinaryValue()).map(IOUtils::toByteArray).map(SdkBytes::fromByteArray).orElse(null))
            .build();
        awsMessageAttributes.put(entry.getKey(), awsMsgAttributeValue);
      }
    }
    return awsMessageAttributes;
  }

  /**
   * Note the argument order differs from the constructor: the id comes first here but last in
   * SendMessageResult(md5OfBody, md5OfAttributes, id).
   */
  public static SendMessageResult getSendMessageResult(String messageId,
                                                       String md5OfMessageBody,
                                                       String md5OfMessageAttributes) {
    return new SendMessageResult(md5OfMessageBody, md5OfMessageAttributes, messageId);
  }

  /**
   * A null list is treated as empty; each message becomes one entry, and its attributes go through
   * getMessageAttributes, so a message without attributes gets an empty map rather than null.
   */
  public static List<SendMessageBatchRequestEntry> getSendMessageBatchRequestEntries(List<Message> messages) {
    return Optional.ofNullable(messages).orElseGet(ArrayList::new).stream().map(message -> SendMessageBatchRequestEntry.builder()
        .delaySeconds(message.getDelaySeconds())
        .id(message.getId())
        .messageAttributes(getMessageAttributes(message.getMessageAttributes()))
        .messageBody(message.getBody())
        .messageGroupId(message.getGroupId())
        .messageDeduplicationId(message.getDeduplicationId())
        .build()).collect(Collectors.toList());

  }

  /**
   * Gathers ids of successful entries and converts failed ones; for example three sent entries
   * with two successes and one failure give two ids and one error entry. batchResult itself must
   * be non-null.
   */
  public static BatchResult getSendMessageBatchResult(SendMessageBatchResponse batchResult) {
    // Stays the immutable empty list unless at least one success exists, so callers must not add
    // to it.
    List<String> successEntryIds = Collections.emptyList();
    if (batchResult.successful() != null && !batchResult.successful().isEmpty()) {
      successEntryIds = new ArrayList<>();
      for (SendMessageBatchResultEntry awsBatchResultEntry : batchResult.successful()) {
        successEntryIds.add(awsBatchResultEntry.id());
      }
    }

    // Passed in as the fallback and returned unchanged when the response reports no failures.
    List<BatchResultErrorEntry> batchResultErrorEntries = Collections.emptyList();
    return new BatchResult(successEntryIds, getBatchResultErrorEntries(batchResult.failed(), batchResultErrorEntries));
  }

  /**
   * Returns the given fallback when the SDK list is null or empty; otherwise reassigns the local
   * parameter to a new list sized to the failures, leaving the caller's list untouched.
   */
  private static List<BatchResultErrorEntry> getBatchResultErrorEntries(List<software.amazon.awssdk.services.sqs.model.BatchResultErrorEntry> awsBatchResultErrorEntries, List<BatchResultErrorEntry> batchResultErrorEntries) {
    if (awsBatchResultErrorEntries != null && !awsBatchResultErrorEntries.isEmpty()) {
      batchResultErrorEntries = new ArrayList<>(awsBatchResultErrorEntries.size());
      for (software.amazon.awssdk.services.sqs.model.BatchResultErrorEntry batchResultErrorEntry : awsBatchResultErrorEntries) {
        batchResultErrorEntries.add(transform(batchResultErrorEntry));
      }
    }
    return batchResultErrorEntries;
  }

  /**
   * Starts from the system attributes keyed by their string names, then adds id and receipt handle
   * under fixed keys, then the custom message attributes; later puts replace earlier ones with the
   * same key, so this order decides which value wins on a name clash.
   */
  public static Map<String, Object> wrapMessageAttributes(final software.amazon.awssdk.services.sqs.model.Message awsMessage) {
    Map<String, Object> properties = new HashMap<>(awsMessage.attributesAsStrings());
    properties.put("sqs.message.id", awsMessage.messageId());
    properties.put("sqs.message.receipt.handle", awsMessage.receiptHandle());
    properties.putAll(getSqsMessageAttributes(awsMessage));
    return properties;
  }

  /**
   * Fills id, receipt handle, body and custom attributes; the three middle constructor arguments
   * are left null for a received message.
   */
  public static Message wrapMessage(software.amazon.awssdk.services.sqs.model.Message message) {
    return new Message(message.messageId(), message.receiptHandle(), message.body(), null, null, null, getSqsMessageAttributes(message));
  }

  /**
   * size() is called on the result of messageAttributes() directly, so it must not be null; an
   * empty map returns an empty map. Binary values become a stream over the SDK byte buffer, and a
   * null binary value stays null.
   */
  private static Map<String, MessageAttributeValue> getSqsMessageAttributes(software.amazon.awssdk.services.sqs.model.Message message) {
    Map<String, software.amazon.awssdk.services.sqs.model.MessageAttributeValue> awsMessageAttributes = message.messageAttributes();
    Map<String, MessageAttributeValue> finalAttributes = new HashMap<>(awsMessageAttributes.size());
    if (awsMessageAttributes.size() > 0) {
      awsMessageAttributes.forEach((key, value) -> {
        // The constructor takes the string value, then the binary stream, then the data type, an
        // order unlike the SDK builder calls above.
        MessageAttributeValue attributeValue = new MessageAttributeValue(value.stringValue(),
                                                                         Optional.ofNullable(value.binaryValue())
                                                                             .map(BytesWrapper::asByteBuffer)
                                                                             .map(ByteBufferBackedInputStream::new)
                                                                             .orElse(null),
                                                                         value.dataType());
        finalAttributes.put(key, attributeValue);
      });
    }
    return finalAttributes;
  }

}
