/*
 * Holds the metadata of one received message: headers, properties, message id, delivery count,
 * content type and ack token, alongside the channel, server and protocol fields kept by
 * AsyncMessageAttributes. Every value is set once by the full constructor and read back through
 * getters, and the maps are stored as the references passed in. There are no setters, so the
 * no-argument constructor leaves the fields null and the delivery count at 0.
 */
package org.mule.extension.async.apikit.api.attributes;

import java.util.Map;

public class AnypointMQMessageAttributes extends AsyncMessageAttributes {

  private Map<String, Object> headers;

  private Map<String, Object> properties;

  private String messageId;

  private int deliveryCount;

  private String contentType;

  private String ackToken;

  public AnypointMQMessageAttributes() {
    super();
  }

  public AnypointMQMessageAttributes(String channelName, Map<String, String> channelParameters, String serverName, String protocol,
                                     Map<String, Object> headers, Map<String, Object> properties, String messageId,
                                     int deliveryCount, String contentType, String ackToken) {
    super(channelName, channelParameters, serverName, protocol);
    this.headers = headers;
    this.properties = properties;
    this.messageId = messageId;
    this.deliveryCount = deliveryCount;
    this.contentType = contentType;
    this.ackToken = ackToken;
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
