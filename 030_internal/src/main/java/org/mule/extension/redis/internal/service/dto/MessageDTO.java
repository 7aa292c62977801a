/*
 * Immutable pair of the channel a message arrived on and its payload text, both set once in the
 * constructor and only read afterwards.
 */
package org.mule.extension.redis.internal.service.dto;

/**
 * One message received on a subscribed channel.
 */
public class MessageDTO {

  private final String channel;
  private final String payload;

  public MessageDTO(String channel, String payload) {
    this.channel = channel;
    this.payload = payload;
  }

  public String getChannel() {
    return channel;
  }

  public String getPayload() {
    return payload;
  }
}
