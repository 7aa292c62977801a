/*
 * Carries one queue message in both directions. For sending, the runtime fills it from operation
 * parameters. For received data, the seven-argument constructor builds it. Only body is a required
 * parameter, and the getters return whatever was set, null included.
 */
package org.mule.extension.sqs.api.model;

import java.util.Map;

import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * A message sent to or received from a queue.
 */
public class Message {

  @Parameter
  @Optional
  private String id;

  @Parameter
  @Optional
  private String receiptHandle;

  @Parameter
  private String body;

  /**
   * Boxed, so an unset delay stays null. sendMessage passes it to the request builder as it is.
   */
  @Parameter
  @Optional
  private Integer delaySeconds;

  @Parameter
  @Optional
  private String groupId;

  @Parameter
  @Optional
  private String deduplicationId;

  @Parameter
  @Optional
  @NullSafe
  private Map<String, MessageAttributeValue> messageAttributes;

  public Message() {}

  public Message(String id, String receiptHandle, String body, Integer delaySeconds, String groupId, String deduplicationId,
                 Map<String, MessageAttributeValue> messageAttributes) {
    this.id = id;
    this.receiptHandle = receiptHandle;
    this.body = body;
    this.delaySeconds = delaySeconds;
    this.groupId = groupId;
    this.deduplicationId = deduplicationId;
    this.messageAttributes = messageAttributes;
  }

  public String getId() {
    return id;
  }

  public String getReceiptHandle() {
    return receiptHandle;
  }

  public String getBody() {
    return body;
  }

  public Integer getDelaySeconds() {
    return delaySeconds;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getDeduplicationId() {
    return deduplicationId;
  }

  public Map<String, MessageAttributeValue> getMessageAttributes() {
    return messageAttributes;
  }
}
