/*
 * Holds a channel name together with the CometD message listener for it; both are set once in the
 * constructor, kept in final fields and returned unchanged by the getters.
 */
package org.mule.extension.salesforce.internal.service.streaming.listeners;

import org.cometd.bayeux.client.ClientSessionChannel;

public class MessageListenerInfo {

  private final String channelName;
  private final ClientSessionChannel.MessageListener messageListener;

  public MessageListenerInfo(String channelName, ClientSessionChannel.MessageListener messageListener) {
    this.channelName = channelName;
    this.messageListener = messageListener;
  }

  public String getChannelName() {
    return channelName;
  }

  public ClientSessionChannel.MessageListener getMessageListener() {
    return messageListener;
  }

}
