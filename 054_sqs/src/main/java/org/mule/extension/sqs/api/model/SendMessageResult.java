package org.mule.extension.sqs.api.model;

import java.io.Serializable;

/**
 * What SQS answers to a sent message: its id and the MD5 digests of body and attributes.
 */
public class SendMessageResult implements Serializable {

  private final String md5OfMessageBody;
  private final String md5OfMessageAttributes;
  private final String messageId;

  public SendMessageResult(String md5OfMessageBody, String md5OfMessageAttributes, String messageId) {
    this.md5OfMessageBody = md5OfMessageBody;
    this.md5OfMessageAttributes = md5OfMessageAttributes;
    this.messageId = messageId;
  }

  public String getMd5OfMessageBody() {
    return md5OfMessageBody;
  }

  public String getMd5OfMessageAttributes() {
    return md5OfMessageAttributes;
  }

  public String getMessageId() {
    return messageId;
  }
}
