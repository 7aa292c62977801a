/*
 * Abstract, self-typed builder for protocol-specific message attributes: each subclass supplies
 * getThis so the chained setters return the subclass type, and implements build. The shared fields
 * hold the channel, its parameters, the server and the protocol for subclasses to read when
 * building.
 */
package org.mule.extension.async.apikit.internal.protocols;

import java.util.Map;

import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;

/**
 * Base builder for protocol specific message attributes.
 */
public abstract class AsyncMessageAttributesBuilder<R, B extends AsyncMessageAttributesBuilder<R, B>> {

  protected String channelName;
  protected Map<String, String> channelParameters;
  protected String serverName;
  protected String protocol;

  protected abstract B getThis();

  public abstract R build();

  public B channelName(String channelName) {
    this.channelName = channelName;
    return getThis();
  }

  public B channelParameters(Map<String, String> channelParameters) {
    this.channelParameters = channelParameters;
    return getThis();
  }

  public B serverName(String serverName) {
    this.serverName = serverName;
    return getThis();
  }

  public B protocol(String protocol) {
    this.protocol = protocol;
    return getThis();
  }

  /**
   * Checks channelName, then serverName, then protocol, and throws on the first one that is null;
   * channelParameters is not checked and may stay null.
   */
  protected void validateMandatoryFields() {
    if (channelName == null) {
      throw new AsyncApiModuleException("channelName is required");
    }
    if (serverName == null) {
      throw new AsyncApiModuleException("serverName is required");
    }
    if (protocol == null) {
      throw new AsyncApiModuleException("protocol is required");
    }
  }

}
