package com.garletia.extension.mq.api.attributes;

/** Stand-in for the Anypoint MQ connector's attributes of a published message. */
public class AnypointMQMessagePublishAttributes {

  private final String messageId;

  public AnypointMQMessagePublishAttributes(String messageId) {
    this.messageId = messageId;
  }

  public String getMessageId() {
    return messageId;
  }
}
