package org.mule.extension.redis.api;

/**
 * Attributes of a message received by the subscribe source: the channel it was published on.
 */
public class SubscribeChannelAttributes {

  private String channel;

  public String getChannel() {
    return channel;
  }

  public void setChannel(String channel) {
    this.channel = channel;
  }

  @Override
  public String toString() {
    return "SubscribeChannelAttributes{channel=" + channel + "}";
  }
}
