/*
 * Shared base for the per-protocol attribute classes. It keeps the channel name, the channel
 * parameter map, the server name and the protocol, which each subclass sets through super with the
 * four-argument constructor and which are read only through getters.
 */
package org.mule.extension.async.apikit.api.attributes;

import java.util.Map;

public abstract class AsyncMessageAttributes {

  private String channelName;

  private Map<String, String> channelParameters;

  private String serverName;

  private String protocol;

  public AsyncMessageAttributes() {}

  public AsyncMessageAttributes(String channelName, Map<String, String> channelParameters, String serverName,
                                String protocol) {
    this.channelName = channelName;
    this.channelParameters = channelParameters;
    this.serverName = serverName;
    this.protocol = protocol;
  }

  public String getChannelName() {
    return channelName;
  }

  public String getServerName() {
    return serverName;
  }

  public Map<String, String> getChannelParameters() {
    return channelParameters;
  }

  public String getProtocol() {
    return protocol;
  }
}
