/*
 * Carries the channel and server names that decide where a publish goes. Together they form the
 * operation's metadata key, with the channel first and the server second, and equality and hashing
 * compare both names.
 */
package org.mule.extension.async.apikit.internal.operations;

import java.util.Objects;

import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyPart;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class PublishParameters {

  /**
   * Runtime channel name; PublishOperation maps it to the spec channel before validation.
   */
  @Parameter
  @MetadataKeyPart(order = 1)
  @Summary("Channel name")
  private String channelName;

  @Parameter
  @MetadataKeyPart(order = 2)
  @Summary("Server name")
  private String serverName;

  public String getChannelName() {
    return channelName;
  }

  public String getServerName() {
    return serverName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    PublishParameters that = (PublishParameters) o;
    return Objects.equals(channelName, that.channelName) && Objects.equals(serverName, that.serverName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(channelName, serverName);
  }

}
