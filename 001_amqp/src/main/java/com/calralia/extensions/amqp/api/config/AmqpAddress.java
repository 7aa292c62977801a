package com.calralia.extensions.amqp.api.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * A broker address tried after the primary host. Without a port, the provider's default port is used.
 */
public class AmqpAddress {

  @Parameter
  private String host;

  @Parameter
  @Optional
  private String port;

  public String getHost() {
    return host;
  }

  public String getPort() {
    return port;
  }
}
