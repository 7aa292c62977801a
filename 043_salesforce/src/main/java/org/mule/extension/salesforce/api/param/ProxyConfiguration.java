/*
 * Receives the proxy host, port and optional credentials as extension parameters that the runtime
 * fills in. It has only getters, so its values come from configuration alone.
 */
package org.mule.extension.salesforce.api.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;

/**
 * An HTTP proxy the connection goes through.
 */
public class ProxyConfiguration {

  @Parameter
  private String host;

  @Parameter
  private int port;

  /**
   * Optional without a default, like password, so both stay null when they are not configured.
   */
  @Parameter
  @Optional
  private String username;

  @Parameter
  @Optional
  @Password
  private String password;

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
