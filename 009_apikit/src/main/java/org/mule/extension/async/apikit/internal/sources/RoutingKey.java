package org.mule.extension.async.apikit.internal.sources;

import java.util.Objects;

/**
 * Identifies the listener of one spec channel. Keys built anew for the same channel are equal, so a key from onStop
 * finds the callback registered in onStart.
 */
public class RoutingKey {

  private final String channel;

  public RoutingKey(String channel) {
    this.channel = channel;
  }

  public String getChannel() {
    return channel;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    return Objects.equals(channel, ((RoutingKey) o).channel);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(channel);
  }

  @Override
  public String toString() {
    return "RoutingKey [channel=" + channel + "]";
  }
}
