package com.garletia.extension.mq.api.attributes;

import java.util.Map;

/** Stand-in for the Anypoint MQ connector's attributes of a received message. */
public class AnypointMQMessageAttributes {

  private final String destination;
  private final Map<String, Object> headers;
  private final Map<String, Object> properties;
  private final String messageId;
  private final int deliveryCount;
  private final String contentType;
  private final String ackToken;

  public AnypointMQMessageAttributes(String destination, Map<String, Object> headers, Map<String, Object> properties,
                                     String messageId, int deliveryCount, String contentType, String ackToken) {
    this.destination = destination;
    this.headers = headers;
    this.properties = properties;
    this.messageId = messageId;
    this.deliveryCount = deliveryCount;
    this.contentType = contentType;
    this.ackToken = ackToken;
  }

  public String getDestination() {
    return destination;
  }

  public Map<String, Object> getHeaders() {
    return headers;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public String getMessageId() {
    return messageId;
  }

  public int getDeliveryCount() {
    return deliveryCount;
  }

  public String getContentType() {
    return contentType;
  }

  public String getAckToken() {
    return ackToken;
  }
}
